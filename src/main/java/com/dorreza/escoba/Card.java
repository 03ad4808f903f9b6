package com.dorreza.escoba;

/**
	 * ----------------------------------------------------------------------------
	 * Card Class ----------------------------------------------------------------------------
	 */

	public class Card {
		/**
		 * Expected range is 1..4; getCode has a letter only for these.
		 */
		public int suit;
		/**
		 * Expected range is 1..12; toIndex and fromIndex rely on 12 ranks per suit.
		 */
		public int rank;
		/**
		 * Stays 0 when the string constructor cannot split its input into two fields.
		 */
		private int index = 0;
		
		Card(int suit, int rank) {
			this.suit = suit;
			this.rank = rank;
			index = Card.toIndex(suit, rank);
		}
		
		public int getValue() {
			// suit 1: 1000 for the 7, 5 for the others; other suits: 20 for the 7, 1 for the others
			if (this.suit == 1)
				return (this.rank == 7 ? 1000 : 5);
			else
				return (this.rank == 7 ? 20 : 1);
		}
		
		// ----------------------------------------------------------------------
		// Access Routines
		// ----------------------------------------------------------------------
		public String getCode() {
			// return the short code for the card with rank and suit designation
			String s = "" + this.rank;
			// A suit outside 1..4 gets no letter, e.g. "7".
			if (this.suit == 1)
				s = s + "O";
			else if (this.suit == 2)
				s = s + "C";
			else if (this.suit == 3)
				s = s + "E";
			else if (this.suit == 4)
				s = s + "B";
			return s;
		}

		// -------------------------------------------------------------------------
		// Constructors - Object created from string code
		// -------------------------------------------------------------------------
		Card(String note) {
			// Parses the toString form, e.g. "3:7" gives suit 3, rank 7, index 31. Null or
			// malformed input leaves 0/0/0, and non-numeric fields throw NumberFormatException.
			suit = 0;
			rank = 0;
			if (note != null) {
				String[] fields = note.split(":");
				if (fields.length == 2) {
					suit = Integer.parseInt(fields[0]);
					rank = Integer.parseInt(fields[1]);
					index = toIndex(suit, rank);
				}
			}
		}
		
		/**
		 * Example: suit 2, rank 7 gives 19, and suit 4, rank 12 gives 48.
		 */
		public static int toIndex(int suit, int rank) {
			// card index is 1..48, based on rank and suit
			return 12 * (suit - 1) + rank;
		} 

		
		/**
		 * Inverse of toIndex: 19 gives suit 2, rank 7. Index 0 gives suit 1, rank 0.
		 */
		public static Card  fromIndex(int index) {
			// create a card from the card table index 1..48 
			int suit = ((index - 1)/12) + 1;
			int rank = ((index - 1) % 12) + 1;
			return new Card(suit, rank);
		} 

			
		public int getRankIndex() { 
			// Ranks 10, 11 and 12 map to 8, 9 and 10; other ranks stay as they are
			switch(rank) {
			case 10: return 8;
			case 11: return 9;
			case 12: return 10;
			default: return rank;
			}
		}
		
		
		// -------------------------------------------------------------------------
		// Check for match...
		// -------------------------------------------------------------------------


		boolean matches(Card C) {
			// Compares only suit and rank, not index.
			if (C.suit == this.suit && C.rank == this.rank) {
				return true;
			} 
			return false;
		}

		
		/**
		 * Only matches the getCode form, such as "7O", not the "1:7" form.
		 */
		boolean matchesCode(String code) {
			if (this.getCode().equals(code))
				return true;
			return false;
		}


		/**
		 * get the index for the card
		 * @return int card index 1..48
		 */
		public int getIndex() {
			return index;
		}
		
		@Override
		public String toString() {
			// return card as a suit:rank string
			return suit + ":" + rank;
		}
	 
	}
