/*
 * Loads four asset typefaces into static fields when an instance is constructed and keeps that
 * Context. The static getters return the shared typefaces and reload one from assets if it is null
 * and a Context has been stored. Before any construction the getters return null, and each new
 * instance replaces all four typefaces and the stored Context.
 */
package com.obmelio.ru.musicplayer.app;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
	private static Typeface m_typeface_roboto_regular = null;
	private static Typeface m_typeface_roboto_medium = null;
	private static Typeface m_typeface_roboto_bold = null;
	private static Typeface m_typeface_motoya_lsida = null;
	/**
	 * Static, so the last Context passed to the constructor is kept and used by every getter.
	 */
	private static Context m_context = null;

	public FontManager(Context context)
	{
		m_context = context;
		m_typeface_roboto_regular	= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		m_typeface_roboto_medium	= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		m_typeface_roboto_bold		= Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		m_typeface_motoya_lsida		= Typeface.createFromAsset(context.getAssets(), "fonts/MTLc3m.ttf");
	}

	public static Typeface robotoRegular()
	{
		// Reloads from assets only when the cached typeface is missing and a Context exists;
		// otherwise returns the shared instance, or null.
		if (m_typeface_roboto_regular == null && m_context != null)
			m_typeface_roboto_regular = Typeface.createFromAsset(m_context.getAssets(), "fonts/Roboto-Regular.ttf");

		return m_typeface_roboto_regular;
	}
	public static Typeface robotoMedium()
	{
		if (m_typeface_roboto_medium == null && m_context != null)
			m_typeface_roboto_medium = Typeface.createFromAsset(m_context.getAssets(), "fonts/Roboto-Medium.ttf");

		return m_typeface_roboto_medium;
	}
	public static Typeface robotoBold()
	{
		if (m_typeface_roboto_bold == null && m_context != null)
			m_typeface_roboto_bold = Typeface.createFromAsset(m_context.getAssets(), "fonts/Roboto-Bold.ttf");

		return m_typeface_roboto_bold;
	}

	public static Typeface motoyaLc3m()
	{
		if (m_typeface_motoya_lsida == null && m_context != null)
			m_typeface_motoya_lsida = Typeface.createFromAsset(m_context.getAssets(), "fonts/MTLc3m.ttf");

		return m_typeface_motoya_lsida;
	}
}
