// Stand-in for Cosmetica's asynchronous API client (another mod, not served): runs a call on its API off
// the calling thread, the call's result (or failure) completing the future.
package cc.cosmetica.core.api;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class AsyncApi<T> {
    private final T api;

    public AsyncApi(T api) {
        this.api = api;
    }

    public <R> CompletableFuture<R> requestAsync(Function<T, R> call) {
        return CompletableFuture.supplyAsync(() -> call.apply(api));
    }
}
