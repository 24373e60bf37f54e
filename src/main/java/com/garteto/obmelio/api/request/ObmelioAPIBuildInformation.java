package com.garteto.obmelio.api.request;

/**
 * 端末の機種判定。android.os.Build.MODEL を機種リストと照合します。
 */
public class ObmelioAPIBuildInformation
{
	/**
	 * Reborn機種の型番。The maker's model list is not known here, so it is empty and no model
	 * counts as Reborn (callers then use the Gemini sizes).
	 */
	private static final String[] REBORN_MODELS = {};

	/**
	 * Gemini機種の型番。Empty for the same reason, so every model counts as not Gemini.
	 */
	private static final String[] GEMINI_MODELS = {};


	/**
	 * @param model
	 *            型番 (Build.MODEL)
	 * @return Reborn機種ならtrue
	 */
	public static boolean checkModelTypeReborn(String model)
	{
		return contains(REBORN_MODELS, model);
	}


	/**
	 * @param model
	 *            型番 (Build.MODEL)
	 * @return Gemini機種ならtrue
	 */
	public static boolean checkModelTypeGemini(String model)
	{
		return contains(GEMINI_MODELS, model);
	}


	private static boolean contains(String[] models, String model)
	{
		for (String m : models)
		{
			if (m.equals(model))
			{
				return true;
			}
		}
		return false;
	}
}
