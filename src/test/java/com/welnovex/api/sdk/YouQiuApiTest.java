/*
 * Runs the API client against a stub server started once for the class on a free port. Each test
 * sets the youqiu.api.url system property before building a YouQiuApi. One test walks the list,
 * no-data, single, page and upload answers. The other checks that a server refusal keeps its
 * message and that an unreachable port gives the network-failure message.
 */
package com.welnovex.api.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.LoginUser;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.stubs.server.YouQiuServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class YouQiuApiTest {
	private static YouQiuServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the stub server take any free port, which is read back with getPort.
		server = YouQiuServer.start(0);
		url = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void readsEachKindOfAnswer() throws Exception {
		// Set before each client is built, because the second test points later clients at a
		// different address.
		System.setProperty("youqiu.api.url", url);
		YouQiuApi api = new YouQiuApi();
		ListResult<Channel> channels = api.getChannels();
		assertTrue(channels.isSuccess());
		assertFalse(channels.getDatas().get(0).Tags.isEmpty());

		// Before login, saving an avatar must be refused.
		NoDataResult refused = api.saveAvatar(1);
		assertFalse(refused.isSuccess());
		SingleResult<LoginUser> login = api.userCenterLogin("alice", "alice123");
		assertTrue(login.isSuccess());
		// The later page, upload and avatar calls on this client run with the token from the login
		// answer.
		api.setAccessToken(login.getData().AccessToken);

		PageResult<SummarySupplier> page = api.supplierSearchList(null, null, null, null, null, null, 1, 1, false,
				false, null);
		assertEquals(1, page.getDatas().size());
		// The page holds exactly one row while the pager's total still reports more than one.
		assertTrue(page.getPager().Total > 1);

		File image = File.createTempFile("avatar", ".png");
		image.deleteOnExit();
		// A short temporary file is enough for the stub to return a positive image Id.
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		JSONObject upload = api.uploadImage(login.getData().User.UserId, "file", "Avatar", image);
		assertTrue(upload.getInt("Id") > 0);
		assertTrue(api.saveAvatar(upload.getInt("Id")).isSuccess());
	}

	@Test
	public void refusalKeepsServerMessageAndNoListenerFails() throws Exception {
		System.setProperty("youqiu.api.url", url);
		SingleResult<LoginUser> wrong = new YouQiuApi().userCenterLogin("alice", "nope");
		assertFalse(wrong.isSuccess());
		assertNotNull(wrong.getMessage());

		// Binding and then closing a socket on port 0 yields a local port with no listener, so the
		// calls below fail to connect.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("youqiu.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		ListResult<Channel> failed = new YouQiuApi().getChannels();
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage().startsWith("网络连接失败"));
		// Logout takes the same failure path and shares the same message prefix.
		assertTrue(new YouQiuApi().userCenterLogout().getMessage().startsWith("网络连接失败"));
	}
}
