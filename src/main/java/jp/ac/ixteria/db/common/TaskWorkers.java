/*
 * Runs submitted jobs on lazily created worker threads, with all state guarded by the object's
 * monitor through wait and notifyAll. submit queues a Task and starts a thread only when none is
 * idle and fewer than workers exist. Each worker takes tasks until the queue is empty, then exits
 * unless keepAlive is set. A limitter is a second TaskWorkers whose limited counter is shared by
 * all its children, so each child job first takes a slot there. waitForWorkers returns once the
 * queue is empty and nothing is active, and may be called from within a job.
 */
package jp.ac.ixteria.db.common;

import java.util.PriorityQueue;
import java.util.function.Consumer;

/**
 * ワーカースレッドの集まり．startWorker で仕事を積み，waitForWorkers で全部が終わるのを待つ．
 * 仕事は priority の大きいものから，同じなら積んだ順に取り出される．
 * 親(limitter)を与えたものは，親の数を上限として親を共有する全部の仕事の同時実行数を抑える．
 */
public class TaskWorkers {

	/** 3引数の仕事 */
	@FunctionalInterface
	public interface TriConsumer<A, B, C> {
		void accept(A a, B b, C c);
	}

	private static class Task implements Comparable<Task> {
		final Runnable job;
		final int priority;
		final long seq;
		Task(Runnable j, int p, long s) { job = j; priority = p; seq = s; }
		@Override
		public int compareTo(Task t) {
			// Higher priority sorts first and ties fall back to submission order, e.g. (5, seq 3)
			// precedes (5, seq 7), which precedes (0, seq 1).
			if(priority != t.priority) return priority > t.priority ? -1 : 1;
			return Long.compare(seq, t.seq);
		}
	}

	private final TaskWorkers limitter;
	private final PriorityQueue<Task> queue = new PriorityQueue<>();
	private long seq = 0;
	private int workers;
	private int queueSize = 0;
	private boolean keepAlive = false;
	private int threads = 0;		// 生きているワーカースレッドの数
	private int idle = 0;			// 仕事を待っているワーカースレッドの数
	private int active = 0;			// 実行中の仕事の数
	private int limited = 0;		// 子が実行中の仕事の数(limitterとして)
	/**
	 * Marks worker threads so that waitForWorkers can tell whether it was called from inside a
	 * job.
	 */
	private final ThreadLocal<Boolean> inWorker = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public TaskWorkers() {
		this(Runtime.getRuntime().availableProcessors());
	}

	public TaskWorkers(int n) {
		this(null, n);
	}

	public TaskWorkers(TaskWorkers limitter, int n) {
		this.limitter = limitter;
		this.workers = Math.max(1, n);
	}

	/** 使い終わり．積まれた仕事が全部終わるまで待つ． */
	public void terminate() {
		waitForWorkers();
	}

	public synchronized void setWorkers(int n) {
		workers = Math.max(1, n);
		// Wakes waiting workers so that, after a reduction, surplus threads see threads > workers
		// and exit.
		notifyAll();
	}

	/** 積んでおける仕事の数．超えると startWorker は空くまで待つ．0 は制限なし． */
	public synchronized void setTaskQueueSize(int n) {
		queueSize = n;
	}

	/** true にすると，仕事が無くなってもワーカースレッドを終わらせない． */
	public synchronized void setWorkerKeepAlive(boolean b) {
		keepAlive = b;
		notifyAll();
	}

	public void startWorker(Runnable job) {
		submit(job, 0);
	}

	public <T> void startWorker(Consumer<T> job, T arg) {
		submit(() -> job.accept(arg), 0);
	}

	public <T> void startWorker(Consumer<T> job, T arg, int priority) {
		submit(() -> job.accept(arg), priority);
	}

	public <A, B, C> void startWorker(TriConsumer<A, B, C> job, A a, B b, C c, int priority) {
		submit(() -> job.accept(a, b, c), priority);
	}

	private synchronized void submit(Runnable job, int priority) {
		// Blocks the submitter while the queue is full; an interrupt ends the wait and still
		// queues the job, with the flag restored.
		while(queueSize > 0 && queue.size() >= queueSize) {
			try {
				wait();
			} catch(InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		queue.add(new Task(job, priority, seq++));
		// A new thread is started only when no idle thread can take the job; otherwise the
		// notifyAll below wakes an idle one.
		if(idle == 0 && threads < workers) {
			++threads;
			Thread th = new Thread(this::work, getClass().getSimpleName() + "-worker");
			th.setDaemon(keepAlive);	// 待ち続けるスレッドはプログラムの終わりを止めない
			th.start();
		}
		notifyAll();
	}

	private void work() {
		inWorker.set(Boolean.TRUE);
		while(true) {
			Task task;
			synchronized(this) {
				while(queue.isEmpty() || threads > workers) {
					// Exit when the pool has shrunk or, without keepAlive, when the queue has run
					// empty; with keepAlive the thread waits as idle instead.
					if(threads > workers || !keepAlive) {
						--threads;
						notifyAll();
						return;
					}
					++idle;
					try {
						wait();
					} catch(InterruptedException ex) {
						--idle;
						--threads;
						notifyAll();
						return;
					}
					--idle;
				}
				task = queue.poll();
				// active is raised before leaving the monitor, so waitForWorkers never sees an
				// empty queue with zero active while this task is in hand.
				++active;
				notifyAll();
			}
			run(task);
		}
	}

	private void run(Task task) {
		try {
			// The slot in the limitter is taken on this worker's own thread, which blocks while
			// the parent's count is at its limit.
			if(limitter != null) limitter.enterLimit();
			try {
				task.job.run();
			} finally {
				if(limitter != null) limitter.leaveLimit();
			}
		} catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch(RuntimeException | Error ex) {
			// Failures are printed and swallowed so the worker survives to take the next task.
			ex.printStackTrace(System.err);
		} finally {
			synchronized(this) {
				--active;
				notifyAll();
			}
		}
	}

	/**
	 * Called on the parent: running child jobs are counted against this object's workers value,
	 * which acts as the shared cap; e.g. a parent of 2 lets at most 2 jobs from all its children
	 * run at once.
	 */
	private synchronized void enterLimit() throws InterruptedException {
		while(limited >= workers) wait();
		++limited;
	}

	private synchronized void leaveLimit() {
		--limited;
		notifyAll();
	}

	/**
	 * 積まれた仕事が全部終わるまで待つ．
	 * このワーカーの仕事の中から呼ばれたときは，自分の分を除いて待ち，その間は積まれた仕事を自分でも実行する．
	 */
	public void waitForWorkers() {
		boolean self = inWorker.get();
		synchronized(this) {
			// A job calling this counts itself as active; it is discounted for the wait, or it
			// would wait for itself forever, and added back in finally.
			if(self) --active;
		}
		try {
			while(true) {
				Task task = null;
				synchronized(this) {
					if(queue.isEmpty() && active == 0) return;
					// From inside a worker the caller runs queued tasks itself instead of only
					// blocking, so nested waits still make progress when every worker is busy
					// waiting.
					if(self && !queue.isEmpty()) {
						task = queue.poll();
						++active;
					} else {
						try {
							wait();
						} catch(InterruptedException ex) {
							Thread.currentThread().interrupt();
							return;
						}
					}
				}
				if(task != null) run(task);
			}
		} finally {
			synchronized(this) {
				if(self) ++active;
			}
		}
	}
}
