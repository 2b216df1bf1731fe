package examen.a2023.ne441.interro.password;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PasswordProviderServeur {

	public static void main(String[] args) throws Exception {
		// creation de l'objet
		PasswordProviderServeur serveurTCP = new PasswordProviderServeur();

		// lancement de l'application
		serveurTCP.execute();
	}

	private void execute()
			throws IOException {

		// la socket de ecoute serveur, liee au port
		ServerSocket socketEcoute;

		System.out.println("Demarrage du serveur complexe...");

		// creation de la socket d ecoute associee au port 7500
		socketEcoute = new ServerSocket();
		// Listens on port 7500 on all local addresses.
		socketEcoute.bind(new InetSocketAddress(7500));

		// Clients are served one after another; the next accept waits until the current game ends.
		while (true) {
			System.out.println("Attente de la connexion d'un client ");

			// attente d une demande de connexion d un client
			Socket socketConnexion = socketEcoute.accept();
			System.out.println("un client vient de se connecter");

			try {
				PasswordProvider pp = new PasswordProvider(socketConnexion);
				pp.doIt();
			} catch (Throwable t) {
				System.out.println("une erreur est survenue");
				t.printStackTrace();
				socketConnexion.close();
			}
		}

	}

}
