/*
 * Runs one scoring session over a connected socket. Questions are sent in batches; each question
 * is a first half, a "*count*" header, that many filler bytes and a second half ending in "*". The
 * peer must answer every question in the batch with both halves joined and ended by ";" within 30
 * s of the batch being sent. Each correct, timely answer adds one point, and the first wrong, late
 * or unreadable answer ends the session. One seeded Random drives the filler buffers, the filler
 * slices and the write splits, so those choices repeat on every connection.
 */
package examen.a2023.ne441.interro.password;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import examen.a2023.ne441.interro.password.PasswordQuestion.BufferType;

public class PasswordProvider {
	Socket socketConnexion;

	OutputStream os;

	InputStream is;

	Scanner sc;

	private int score;

	/**
	 * Filler for TYPE1 questions: lowercase letters only.
	 */
	byte[] bufAleatoire1 = new byte[1024];
	/**
	 * Filler for TYPE2 questions: letters with a "*digit digit*" group every 30 bytes, shaped like
	 * the count header, e.g. "*47*".
	 */
	byte[] bufAleatoire2 = new byte[102400];

	/**
	 * With the fixed seed 12, each new provider produces the same buffers and the same sequence of
	 * slices and splits.
	 */
	Random r = new Random(12);

	/**
	 * Sum of all batch sizes (16 with the batches below), used as the score's denominator.
	 */
	long nbQuestionTotal;

	public PasswordProvider(Socket socketConnexion) {
		super();
		this.socketConnexion = socketConnexion;

		for (int i = 0; i < bufAleatoire1.length; i++) {
			bufAleatoire1[i] = (byte) ('a' + r.nextInt('z' - 'a' + 1));
		}
		for (int i = 0; i < bufAleatoire2.length; i++) {
			bufAleatoire2[i] = (byte) ('a' + r.nextInt('z' - 'a' + 1));
			// tous les 30 octets, insere un motif *NN*
			if (i % 30 == 0 && i < bufAleatoire2.length - 5) {
				// The three ++i writes plus the loop's own i++ move i to the next multiple of 30,
				// so groups start at 0, 30, 60 and so on; the bound keeps all four bytes inside
				// the array.
				bufAleatoire2[i] = (byte) '*';
				bufAleatoire2[++i] = (byte) ('1' + r.nextInt('9' - '1' + 1));
				bufAleatoire2[++i] = (byte) ('0' + r.nextInt('9' - '0' + 1));
				bufAleatoire2[++i] = (byte) '*';
			}
		}
	}

	public void doIt() throws IOException, InterruptedException {

		os = this.socketConnexion.getOutputStream();
		is = this.socketConnexion.getInputStream();
		// Answers are read as tokens ended by ";", so "helloworld;" yields "helloworld".
		sc = new Scanner(is).useDelimiter(";");

		List<List<PasswordQuestion>> questions = computeAllQuestions();

		nbQuestionTotal = questions.stream().flatMap(e -> e.stream()).count();

		for (List<PasswordQuestion> qs : questions) {
			// The 30 s deadline counts from before the batch is written, so sending time, sleeps
			// included, uses it up.
			Date dateRef = new Date();
			writeQuestion(qs);
			boolean status = readResponse(qs, dateRef);
			// A failed answer skips all remaining batches; the score keeps what was already
			// earned.
			if (!status) {
				break;
			}
		}

		System.out.println("Fin de la partie");
		System.out.println("Score final : " + score + " / " + nbQuestionTotal);
		os.close();
		is.close();
		sc.close();
		socketConnexion.close();
	}

	private List<List<PasswordQuestion>> computeAllQuestions() {
		List<List<PasswordQuestion>> res = new ArrayList<List<PasswordQuestion>>();

		res.add(Arrays.asList(new PasswordQuestion("hell", "oworld",
				12, BufferType.TYPE1, false)));

		res.add(Arrays.asList(new PasswordQuestion("aze", "rty",
				9, BufferType.TYPE1, true)));

		res.add(Arrays.asList(new PasswordQuestion("laffe", "mas",
				45, BufferType.TYPE2, false)));

		res.add(Arrays.asList(new PasswordQuestion("grenoble", "inp",
				30, BufferType.TYPE1, true),
				new PasswordQuestion("bye", "bye", 510, BufferType.TYPE2, false),
				new PasswordQuestion("esi", "sar", 33, BufferType.TYPE1, true)));

		res.add(Arrays.asList(new PasswordQuestion("bri", "ffaut", 420,
				BufferType.TYPE1, false),
				new PasswordQuestion("la", "fleur", 120, BufferType.TYPE1, true),
				new PasswordQuestion("le", "pont", 1320, BufferType.TYPE2, false),
				new PasswordQuestion("ok", "ko", 321, BufferType.TYPE1, false)));

		res.add(Arrays.asList(new PasswordQuestion("tres", "complique", 5123123873L,
				BufferType.TYPE2, false)));

		res.add(Arrays.asList(new PasswordQuestion("mot", "de", 410,
				BufferType.TYPE2, true),
				new PasswordQuestion("passe", "super", 230, BufferType.TYPE2, false),
				new PasswordQuestion("dif", "ficile", 122, BufferType.TYPE1, false)));

		res.add(Arrays.asList(new PasswordQuestion("elec", "tronique",
				85, BufferType.TYPE1, true)));

		res.add(Arrays.asList(new PasswordQuestion("cyber", "securite",
				135, BufferType.TYPE2, false)));


		return res;
	}

	private void writeQuestion(List<PasswordQuestion> questions) throws IOException, InterruptedException {
		for (PasswordQuestion q : questions) {
			if (q.withSleep) {
				// For "aze" with 9 bytes, this sends "aze*9*" in pieces with pauses, then 9 filler
				// bytes at once, then "rty*" in pieces.
				writeWithSleep(q.mdp1 + "*" + q.nbOctet + "*");
				writeAleatoire(q.nbOctet, q.bufferType);
				writeWithSleep(q.mdp2 + "*");
			} else {
				write(q.mdp1 + "*" + q.nbOctet + "*");
				writeAleatoire(q.nbOctet, q.bufferType);
				write(q.mdp2 + "*");
			}
		}
	}

	private void writeWithSleep(String str) throws IOException, InterruptedException {
		// Makes one to three split attempts, and any attempt may yield nothing, so the string goes
		// out in one to four writes with a 300 ms pause after each split piece.
		int nbSleep = r.nextInt(3)+1;
		for (int i = 0; i < nbSleep; i++) {
			String part = extractOnePart(str);
			if (part != null) {
				str = str.substring(part.length());
				write(part);
				Thread.sleep(300);
			} 
		}
		write(str);

	}

	private String extractOnePart(String str) {
		// len is in 0..length-1, so a returned prefix is never empty or the whole string, and the
		// remainder keeps at least one character; a one-character string always gives null.
		int len = r.nextInt(str.length());
		if (str.length() > len && len != 0) {
			return str.substring(0, len);
		}
		return null;
	}

	private boolean readResponse(List<PasswordQuestion> questions, Date dateRef) throws IOException {
		for (PasswordQuestion question : questions) {
			String res;
			// The read waits only for what is left of the batch's 30 s.
			socketConnexion.setSoTimeout((int) Math.max(1, 30000 - (new Date().getTime() - dateRef.getTime())));
			try {
				// The Scanner hides I/O errors, so a timeout can surface as a thrown exception or
				// as a returned partial token; ioException() is checked in both places.
				res = sc.next();
				// What is left when the 30 s run out is a late answer, not a wrong one.
				if (sc.ioException() instanceof SocketTimeoutException) {
					throw sc.ioException();
				}
				res = res.replaceAll("\n", "");
			} catch (Exception e) {
				if (sc.ioException() instanceof SocketTimeoutException) {
					System.out.println("Trop long pour répondre !!!");
					return false;
				}
				e.printStackTrace();
				// Other failures, such as the stream ending, are reported to the peer before the
				// session ends.
				write("Impossible de decoder la réponse\n");
				return false;
			}
			if (!updateScore(question, res, dateRef)) {
				return false;
			}
		}
		return true;
	}

	private boolean updateScore(PasswordQuestion q, String res, Date dateRef) throws IOException {
		// The answer must match exactly once newlines are removed; "hell" and "oworld" need
		// "helloworld".
		if (!(q.mdp1 + q.mdp2).equals(res)) {
			System.out.println("Mot de passe incorrect !!!");
			return false;
		}
		long elapsedTime = new Date().getTime() - dateRef.getTime();
		// The socket timeout only bounds the wait for bytes; this check bounds the whole batch
		// against the same reference time.
		if (elapsedTime > 30000) {
			System.out.println("Trop long pour répondre !!!");
			return false;
		}

		score++;
		System.out.println("Votre score est de " + score + " / " + nbQuestionTotal);
		return true;
	}

	private void write(String str) throws IOException {
		os.write(str.getBytes());
	}

	private void writeAleatoire(long nbOctet, BufferType bufferType) throws IOException {
		byte[] bufAleatoire;
		if (bufferType == BufferType.TYPE1) {
			bufAleatoire = bufAleatoire1;
		} else {
			bufAleatoire = bufAleatoire2;
		}
		while (nbOctet > 0) {
			int start = r.nextInt(bufAleatoire.length);
			// Each slice runs from a random start to at most the buffer end, so one count can take
			// several slices. For example, 12 bytes from TYPE1 with start 1020 gives 4 bytes, then
			// another slice covers the remaining 8. The cast is safe because len never exceeds the
			// buffer length.
			long len = Math.min(nbOctet, bufAleatoire.length - start);
			os.write(bufAleatoire, start, (int) len);
			nbOctet -= len;
		}
	}
}
