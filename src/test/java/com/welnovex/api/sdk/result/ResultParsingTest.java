/*
 * Builds result objects straight from JSON strings to check parsing. Success answers fill the
 * data, the list and the pager, and the /Date(...)/ form becomes a Date. A false Success keeps the
 * server message and leaves no data. Malformed JSON, a page without Pager and a field of the wrong
 * type each end as failures.
 */
package com.welnovex.api.sdk.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.Comment;
import com.welnovex.api.sdk.model.Task;

import org.junit.Test;

public class ResultParsingTest {
	@Test
	public void successAnswersReadDataAndDates() {
		SingleResult<Task> single = new SingleResult<Task>(
				"{\"Success\":true,\"Message\":\"ok\",\"Data\":{\"Id\":7,\"Deadline\":\"/Date(1357000000000+0800)/\"}}",
				Task.class);
		assertTrue(single.isSuccess());
		assertEquals(7, single.getData().Id);
		// The millisecond value is kept as written; the +0800 suffix does not shift it.
		assertEquals(1357000000000L, single.getData().Deadline.getTime());

		ListResult<Channel> list = new ListResult<Channel>(
				"{\"Success\":true,\"Message\":\"\",\"Datas\":[{\"ChannelId\":1},{\"ChannelId\":2}]}",
				Channel.class);
		assertEquals(2, list.getDatas().size());
		assertEquals(2, list.getDatas().get(1).ChannelId);

		PageResult<Comment> page = new PageResult<Comment>(
				"{\"Success\":true,\"Message\":\"\",\"Datas\":[{}],\"Pager\":{\"Total\":11}}", Comment.class);
		assertEquals(1, page.getDatas().size());
		assertEquals(11, page.getPager().Total);
	}

	@Test
	public void failedAnswerKeepsServerMessage() {
		SingleResult<Task> single = new SingleResult<Task>("{\"Success\":false,\"Message\":\"no task\"}", Task.class);
		assertFalse(single.isSuccess());
		assertEquals("no task", single.getMessage());
		assertNull(single.getData());
	}

	@Test
	public void malformedAnswersFailWithConversionMessage() {
		assertFalse(new SingleResult<Task>("not json", Task.class).isSuccess());
		// Success true is not enough for a page: without Pager it fails with the conversion
		// message and null Datas.
		PageResult<Comment> noPager = new PageResult<Comment>("{\"Success\":true,\"Message\":\"\",\"Datas\":[]}", Comment.class);
		assertFalse(noPager.isSuccess());
		assertEquals("数据转换异常", noPager.getMessage());
		assertNull(noPager.getDatas());
		// A string where ChannelId needs a number fails the whole list.
		assertFalse(new ListResult<Channel>("{\"Success\":true,\"Message\":\"\",\"Datas\":[{\"ChannelId\":\"x\"}]}", Channel.class).isSuccess());
	}
}
