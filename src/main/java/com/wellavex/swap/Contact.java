/*
 * Plain data holder for a contact's name, title, company and key fields.
 */
package com.wellavex.swap;

public class Contact {
		
		public String firstName;
		public String lastName;
		public String title;
		public String company;
		public String connectKey;
		public String connectHash;
		public String recordState;
}
