/*
 * Runs the password game server in a daemon thread and plays it as a TCP client on localhost.
 * Standard output is redirected into a shared buffer. Each test notes the buffer length before it
 * connects; gameLog then waits for the server to print its waiting message again and returns only
 * the text after that mark. Because clients are served one at a time, that wait is what lets the
 * next test connect. Questions arrive as star-ended fields with filler between them, and each
 * answer is sent ending in a semicolon.
 */
package examen.a2023.ne441.interro.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the real server once on port 7500; each test is a new client, served after the one before.
 */
class PasswordProviderServeurTest {

	/**
	 * The buffer only grows, so a length taken before a test marks where that test's server output
	 * begins.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeAll
	static void startServer() throws InterruptedException {
		// Autoflush pushes each println into the buffer at once, so gameLog can see the server's
		// messages while it polls.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		Thread server = new Thread(() -> {
			try {
				PasswordProviderServeur.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread does not keep the JVM alive once the tests finish, even if the server is
		// still running.
		server.setDaemon(true);
		server.start();
		// Blocks until the first waiting message appears, so no test connects before the server
		// has printed it.
		gameLog(0);
	}

	@Test
	void fullGameScoresEveryQuestion() throws Exception {
		int from = out.toString(StandardCharsets.UTF_8).length();
		try (Socket s = connect()) {
			// Sixteen correct answers match the "16 / 16" score the log must show.
			for (int i = 0; i < 16; i++) {
				answer(s, readQuestion(s.getInputStream()));
			}
			// A read of -1 shows that the server closed the connection after the last question.
			assertEquals(-1, s.getInputStream().read());
		}
		assertTrue(gameLog(from).contains("Score final : 16 / 16"));
	}

	@Test
	void wrongAnswerEndsTheGame() throws Exception {
		int from = out.toString(StandardCharsets.UTF_8).length();
		try (Socket s = connect()) {
			answer(s, readQuestion(s.getInputStream()));
			answer(s, readQuestion(s.getInputStream()));
			readQuestion(s.getInputStream());
			// The third answer is wrong, so the score stays at the two correct answers.
			answer(s, "faux");
			assertEquals(-1, s.getInputStream().read());
		}
		String log = gameLog(from);
		assertTrue(log.contains("Mot de passe incorrect !!!"));
		assertTrue(log.contains("Score final : 2 / 16"));
	}

	@Test
	void missingAnswerCannotBeDecoded() throws Exception {
		int from = out.toString(StandardCharsets.UTF_8).length();
		try (Socket s = connect()) {
			answer(s, readQuestion(s.getInputStream()));
			readQuestion(s.getInputStream());
			// The output is half-closed with no answer. The server replies that it cannot decode
			// one, and only the first answer counts.
			s.shutdownOutput();
			assertEquals("Impossible de decoder la réponse\n",
					new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(gameLog(from).contains("Score final : 1 / 16"));
	}

	@Test
	void lateAnswerEndsTheGame() throws Exception {
		int from = out.toString(StandardCharsets.UTF_8).length();
		try (Socket s = connect()) {
			String expected = readQuestion(s.getInputStream());
			// 30 100 ms is 100 ms over the 30 s limit, so the correct answer still arrives too
			// late.
			Thread.sleep(30_100);
			answer(s, expected);
		}
		String log = gameLog(from);
		assertTrue(log.contains("Trop long pour répondre !!!"));
		assertTrue(log.contains("Score final : 0 / 16"));

		// A client that stops answering, after a newline as nc sends, is let go when the 30 s are up.
		from = out.toString(StandardCharsets.UTF_8).length();
		try (Socket s = connect()) {
			answer(s, readQuestion(s.getInputStream()));
			s.getOutputStream().write('\n');
			readQuestion(s.getInputStream());
			assertEquals(-1, s.getInputStream().read());
		}
		log = gameLog(from);
		assertTrue(log.contains("Trop long pour répondre !!!"));
		assertTrue(log.contains("Score final : 1 / 16"));
	}

	@Test
	void resetClientDoesNotStopTheServer() throws Exception {
		int from = out.toString(StandardCharsets.UTF_8).length();
		Socket reset = connect();
		// A linger of zero makes close reset the connection instead of closing it normally, which
		// the server logs as an error.
		reset.setSoLinger(true, 0);
		reset.close();
		assertTrue(gameLog(from).contains("une erreur est survenue"));

		from = out.toString(StandardCharsets.UTF_8).length();
		try (Socket s = connect()) {
			// A fresh game starts again at its first question, whose two parts join to
			// "helloworld".
			assertEquals("helloworld", readQuestion(s.getInputStream()));
		}
		gameLog(from);
	}

	private static Socket connect() throws IOException {
		Socket s = new Socket("localhost", 7500);
		// The 60 s read limit is longer than the server's 30 s, so a stuck read fails the test
		// instead of hanging it.
		s.setSoTimeout(60_000);
		return s;
	}

	private static void answer(Socket s, String reply) throws IOException {
		OutputStream os = s.getOutputStream();
		os.write((reply + ";").getBytes(StandardCharsets.UTF_8));
	}

	/** Reads mdp1*N*, skips the N filler bytes in chunks, reads mdp2*; returns mdp1 + mdp2. */
	private static String readQuestion(InputStream in) throws IOException {
		String mdp1 = readField(in);
		// N is parsed as a long, and each read is capped at the buffer size, so filler larger than
		// an int can still be skipped.
		long n = Long.parseLong(readField(in));
		byte[] buf = new byte[65536];
		while (n > 0) {
			int len = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (len < 0) {
				throw new EOFException();
			}
			n -= len;
		}
		return mdp1 + readField(in);
	}

	private static String readField(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Each byte is cast straight to a char, so only single-byte characters come through
		// intact.
		for (int c = in.read(); c != '*'; c = in.read()) {
			if (c < 0) {
				throw new EOFException();
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** Waits until the server, after the output at from, is back waiting for a client; returns that output. */
	private static String gameLog(int from) throws InterruptedException {
		// 600 polls of 100 ms give the server up to 60 s to finish a game.
		for (int i = 0; i < 600; i++) {
			String log = out.toString(StandardCharsets.UTF_8).substring(from);
			if (log.contains("Attente de la connexion")) {
				return log;
			}
			Thread.sleep(100);
		}
		// fail always throws, so this return never completes and only satisfies the String return
		// type.
		return fail("le serveur n'a pas fini la partie");
	}
}
