// Stand-in helper, not part of any host API: runs work on a host thread (server or client) through its task queue and waits.
package standin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class HostThread {
    private HostThread() {}

    /** Queues {@code work} with {@code queue}, waits for it and returns its result or rethrows its failure. */
    public static <T> T call(Consumer<Runnable> queue, Supplier<T> work) {
        CompletableFuture<T> f = new CompletableFuture<>();
        queue.accept(() -> {
            try {
                f.complete(work.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }
}
