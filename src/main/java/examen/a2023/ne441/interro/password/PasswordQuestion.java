/*
 * Holds one question's data: the two password halves, the filler byte count (a long, so counts
 * beyond int range fit), which filler buffer to use and whether the text goes out in paused
 * pieces.
 */
package examen.a2023.ne441.interro.password;

public class PasswordQuestion {
		public String mdp1;
		public String mdp2;
		public long nbOctet;
		public BufferType bufferType;
    	public boolean withSleep;

		public enum BufferType {
			TYPE1,
			TYPE2
		};

		public PasswordQuestion(String mdp1, String mdp2, long nbOctet, BufferType bufferType, boolean withSleep) {
			super();
			this.mdp1 = mdp1;
			this.mdp2 = mdp2;
			this.nbOctet = nbOctet;
			this.bufferType = bufferType;
        	this.withSleep = withSleep;
		}
	}
