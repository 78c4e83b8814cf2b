// Stand-in for Play services' Task: a task that has already finished, so listeners run at once.
package tasks;

import java.util.function.Consumer;

public final class TaskResult<T> {
    private final T result;
    private final Exception error;

    private TaskResult(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> TaskResult<T> success(T result) {
        return new TaskResult<>(result, null);
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public TaskResult<T> addOnCompleteListener(Consumer<TaskResult<T>> listener) {
        listener.accept(this);
        return this;
    }

    public TaskResult<T> addOnSuccessListener(Consumer<T> listener) {
        if (isSuccessful()) listener.accept(result);
        return this;
    }

    public TaskResult<T> addOnFailureListener(Consumer<Exception> listener) {
        if (!isSuccessful()) listener.accept(error);
        return this;
    }
}
