// Stand-in for Minecraft 1.20.1's MinecraftServer: one server thread that runs the tasks handed to it.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class MinecraftServer implements Executor {
    /** The server thread's group; threads started from the server thread join it. */
    public static final ThreadGroup SERVER_THREADS = new ThreadGroup("Server");

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(SERVER_THREADS, this::runTasks, "Server thread");
    private volatile boolean running = true;

    public MinecraftServer() {
        thread.setDaemon(true);
        thread.start();
    }

    private void runTasks() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs the task at once on the server thread; from any other thread, queues it there. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Waits until every task queued so far has run. */
    public void waitForTasks() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> done.complete(null));
        done.join();
    }

    public void stop() {
        execute(() -> running = false);
    }
}
