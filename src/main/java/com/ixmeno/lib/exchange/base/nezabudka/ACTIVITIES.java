package com.ixmeno.lib.exchange.base.nezabudka;

/** активити, открытие которых записывается событием act.open */
public enum ACTIVITIES
{
	ACT_PORTAL("portal");
	
	private final String sName;
	
	ACTIVITIES(String sName)
	{
		this.sName = sName;
	}
	
	/** имя, с которым сохраняется событие */
	public String get()
	{
		return sName;
	}
}
