package jp.ac.ixteria.db.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The worker pool that the batch programs extend. */
class TaskWorkersTest {

	@Test
	void runsItsJobsAndEnds() {
		TaskWorkers workers = new TaskWorkers(2);
		AtomicInteger sum = new AtomicInteger();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			for (int i = 1; i <= 100; i++) {
				workers.startWorker(sum::addAndGet, i, i % 3);
			}
			workers.startWorker((a, b, c) -> sum.addAndGet(a + b + c), 1, 2, 3, 0);
			// EvalSheetProcessor's jobs start more jobs on their own pool and wait for them.
			for (int j = 0; j < 2; j++) {
				workers.startWorker(() -> {
					for (int i = 0; i < 5; i++) workers.startWorker(() -> sum.addAndGet(1000));
					workers.waitForWorkers();
				});
			}
			workers.waitForWorkers();
		});
		assertEquals(5050 + 6 + 10000, sum.get());
	}
}
