package com.vmware.vise.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Runs a batch of tasks on an executor and waits for all of them.
 */
public final class ExecutorUtil {

   private ExecutorUtil() {
   }

   /** The outcome of one task: its result, or the exception it failed with. */
   public static final class TaskResult<T> {

      private final T _result;
      private final Exception _exception;

      TaskResult(T result, Exception exception) {
         _result = result;
         _exception = exception;
      }

      public T getResult() {
         return _result;
      }

      public Exception getException() {
         return _exception;
      }
   }

   /** Runs the tasks and waits for them without a time limit. */
   public static List<TaskResult<Object>> executeTasks(List<Runnable> tasks,
         ExecutorService executor) throws InterruptedException {
      try {
         // A zero timeout means no limit, so a TimeoutException can't come back from this call.
         return executeTasks(tasks, executor, 0, TimeUnit.MILLISECONDS);
      } catch (TimeoutException e) {
         throw new IllegalStateException("A wait without a time limit timed out", e);
      }
   }

   /**
    * Runs the tasks and waits for them.
    *
    * @param timeout the time to wait for all tasks; zero or less waits without a limit
    * @throws TimeoutException when the tasks did not finish in time; they are cancelled
    */
   public static List<TaskResult<Object>> executeTasks(List<Runnable> tasks,
         ExecutorService executor, long timeout, TimeUnit unit)
         throws InterruptedException, TimeoutException {
      List<Callable<Object>> callables = new ArrayList<>(tasks.size());
      for (Runnable task : tasks) {
         // Wraps each Runnable, so a task that succeeds has a null result.
         callables.add(() -> {
            task.run();
            return null;
         });
      }
      // Cancels and interrupts the tasks on timeout and binds the caller's request to their
      // threads.
      return executeTasks(callables, executor, timeout, unit, true, true, true);
   }

   /**
    * Runs the tasks and waits for them.
    *
    * @param timeout the time to wait for all tasks; zero or less waits without a limit
    * @param cancelOnTimeout whether to cancel the tasks not done in time
    * @param interruptOnCancel whether cancelling interrupts the tasks that are running
    * @param propagateRequestAttributes whether the tasks run with the caller's request, and so its
    *           HTTP session, bound to their threads
    * @return one result for each task, in task order, holding the task's failure if it failed; a
    *         list that may be changed
    * @throws TimeoutException when the tasks did not finish in time
    */
   public static <T> List<TaskResult<T>> executeTasks(List<? extends Callable<T>> tasks,
         ExecutorService executor, long timeout, TimeUnit unit, boolean cancelOnTimeout,
         boolean interruptOnCancel, boolean propagateRequestAttributes)
         throws InterruptedException, TimeoutException {
      // Captured here on the calling thread, because RequestContextHolder is bound to a thread and
      // pool threads see none of their own.
      RequestAttributes requestAttributes =
            propagateRequestAttributes ? RequestContextHolder.getRequestAttributes() : null;
      List<Future<T>> futures = new ArrayList<>(tasks.size());
      for (Callable<T> task : tasks) {
         futures.add(executor.submit(() -> {
            if (requestAttributes == null) {
               return task.call();
            }
            RequestContextHolder.setRequestAttributes(requestAttributes);
            try {
               return task.call();
            } finally {
               // Reset in finally, so a pooled thread doesn't keep the caller's request for its
               // next task.
               RequestContextHolder.resetRequestAttributes();
            }
         }));
      }

      // One deadline for the whole batch, not one per task: with 10 s and a first task taking 7 s,
      // the rest share 3 s.
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      List<TaskResult<T>> results = new ArrayList<>(tasks.size());
      try {
         for (Future<T> future : futures) {
            // Waits in task order, so a task already done is only collected after the slower ones
            // before it.
            results.add(waitFor(future, timeout > 0, deadline));
         }
      } catch (TimeoutException e) {
         // Every future is cancelled, finished ones included, where cancel has no effect; the
         // results gathered so far are dropped.
         if (cancelOnTimeout) {
            for (Future<T> future : futures) {
               future.cancel(interruptOnCancel);
            }
         }
         throw e;
      }
      return results;
   }

   private static <T> TaskResult<T> waitFor(Future<T> future, boolean timed, long deadline)
         throws InterruptedException, TimeoutException {
      try {
         // A deadline already passed gives a negative wait, which makes get return only a result
         // already there or throw TimeoutException.
         T result = timed ? future.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
               : future.get();
         return new TaskResult<>(result, null);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         // An Error is left inside its ExecutionException, since TaskResult holds only Exceptions.
         return new TaskResult<>(null, cause instanceof Exception ? (Exception) cause : e);
      } catch (CancellationException e) {
         // A task cancelled elsewhere counts as that task's failure and doesn't stop the wait for
         // the others.
         return new TaskResult<>(null, e);
      }
   }
}
