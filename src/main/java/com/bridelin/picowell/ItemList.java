package com.bridelin.picowell;

/**
 * One row of the lists: image url, title, HTML description, id, the "speciale" flag and whether
 * the item is still unread.
 */
public class ItemList {
	private String url, titolo, descr, id, speciale;
	private boolean nuova;

	public ItemList(String url, String titolo, String descr, String id,
			String speciale, boolean nuova) {
		this.url = url;
		this.titolo = titolo;
		this.descr = descr;
		this.id = id;
		this.speciale = speciale;
		this.nuova = nuova;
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
