package com.brareno.core;

/**
 * Settings of the PP library, handed to PPImpl.init.
 */
public class PPConfig {
	public enum ApiServer {
		QA, REAL
	}

	/** Payment gateway; its name is sent as pay_type. */
	public enum PG {
		TSTORE
	}

	public enum Country {
		KOREA("KRW");

		public final String currency;

		Country(String currency) {
			this.currency = currency;
		}
	}

	public static class OptionalConfig {
		public PG pg = PG.TSTORE;
	}

	public String appId;
	/** The PP API's base address, such as http://127.0.0.1:8080. */
	public String apiUrl;
	/** Picks the T store BP host. */
	public ApiServer targetServer = ApiServer.REAL;
	public OptionalConfig optionalConfig = new OptionalConfig();
	public Country targetCountry = Country.KOREA;
}
