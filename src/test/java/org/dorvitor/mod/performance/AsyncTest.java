/*
 * Issues the async and sync benchmark resources through the one kernel that Host shares with every
 * test class, and checks their answers. It checks values inside fixed ranges, that each of two
 * concurrent callers of the same resource gets an answer, and that a failing sub-request comes out
 * as an NKFException. Each @Timeout is in seconds, so a request that never answers fails its test
 * instead of hanging the run.
 */
package org.dorvitor.mod.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class AsyncTest
{
	@Test
	@Timeout(60)
	public void fanOutsAnswerOnceAllRepliesAreIn() throws Exception
	{
		assertEquals("0", Host.issue("res:/async/test1").getRepresentation());
		assertEquals(0, Host.issue("active:async2").getRepresentation());
		String busy = (String)Host.issue("res:/async/busy").getRepresentation();
		// The busy answer arrives as a numeric string and must lie between 0 and 19.
		assertEquals(true, Integer.parseInt(busy) >= 0 && Integer.parseInt(busy) < 20);
		int sum = 0;
		// sum is an int, so the total of 0 to 199999 (19999900000) wraps around. The cpu answer
		// must exceed that wrapped value by 0 to 999, so changing the type changes the expected
		// value.
		for (int i = 0; i < 200000; i++)
		{
			sum += i;
		}
		int last = Integer.parseInt((String)Host.issue("res:/async/cpu").getRepresentation()) - sum;
		assertEquals(true, last >= 0 && last < 1000);
	}

	@Test
	@Timeout(60)
	public void overlappingFanOutsEachGetTheirAnswer() throws Exception
	{
		for (String fanOut : new String[] { "res:/async/busy", "res:/async/cpu" })
		{
			List<CompletableFuture<Object>> answers = new ArrayList<CompletableFuture<Object>>();
			for (int i = 0; i < 2; i++)
			{
				// supplyAsync with no executor runs on the common pool, so the two issues of the
				// same identifier overlap.
				answers.add(CompletableFuture.supplyAsync(() ->
				{
					try
					{
						return Host.issue(fanOut).getRepresentation();
					}
					catch (Exception e)
					{
						// A Supplier cannot throw checked exceptions, so they are wrapped, and get
						// then reports them as an ExecutionException.
						throw new RuntimeException(e);
					}
				}));
			}
			for (CompletableFuture<Object> answer : answers)
			{
				// The identifier is the failure message, so a missing answer names its fan-out.
				assertNotNull(answer.get(20, TimeUnit.SECONDS), fanOut);
			}
		}
	}

	@Test
	@Timeout(30)
	public void failingSubRequestFailsTheFanOut() throws Exception
	{
		// Deploys the module holding the failing endpoint into the shared kernel before its
		// fan-out is issued.
		Host.kernel().deploy(new File("src/test/resources/failing/module.xml"));
		NKFException e = assertThrows(NKFException.class, () -> Host.issue("active:failingFanOut"));
		// "Deliberate failure" is the id FailingAccessor gives its NKFException, and getDeepestId
		// reaches it beneath any wrapping exceptions.
		assertEquals("Deliberate failure", e.getDeepestId());
	}

	@Test
	public void syncCounterpartsAnswerDone() throws Exception
	{
		assertEquals("done", Host.issue("res:/sync/test2").getRepresentation());
		assertEquals("done", Host.issue("res:/sync/cpu").getRepresentation());
	}
}
