package com.bridelin.picowell;

/**
 * One row of the lists: image url, title, HTML description, id and the "speciale" flag. Whether
 * a news item is still unread (nuova) is shown by no row, so it is not kept.
 */
public class ItemList {
	private String url, titolo, descr, id, speciale;

	public ItemList(String url, String titolo, String descr, String id,
			String speciale, boolean nuova) {
		this.url = url;
		this.titolo = titolo;
		this.descr = descr;
		this.id = id;
		this.speciale = speciale;
	}

	public String getUrl() {
		return url;
	}

	public String getTitolo() {
		return titolo;
	}

	public String getDescr() {
		return descr;
	}

	public String getId() {
		return id;
	}

	public String getSpeciale() {
		return speciale;
	}
}
