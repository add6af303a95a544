/*
 * Turns the small integer codes of profile attributes into localized display strings from
 * resources. Each method switches on its code and falls back to its "no answer" (or "anything")
 * string for any value it does not list, so callers always get a string and never an exception for
 * out-of-range input.
 */
package io.teldezo.android.helpers;

import android.content.Context;

import io.teldezo.android.R;

public class AttributeConverter {

	private static final String TAG = "AttributeConverter";

	/**
	 * Codes 1 to 3 run from not drinking to often; 0 and any other value, for example -1 or 4,
	 * give the no-answer string.
	 */
	public static String getNameDrinking(Context context, int drinking) {
		String result = "";
		switch (drinking) {
		case 0:
			result = context.getString(R.string.personal_drinking_no_answer);
			break;
		case 1:
			result = context.getString(R.string.personal_drinking_no);
			break;
		case 2:
			result = context.getString(R.string.personal_drinking_socially);
			break;
		case 3:
			result = context.getString(R.string.personal_drinking_often);
			break;
		default:
			result = context.getString(R.string.personal_drinking_no_answer);
			break;
		}
		return result;
	}

	/**
	 * Same scheme as drinking: 1 no, 2 occasionally, 3 often; 0 and every unknown code give the
	 * no-answer string.
	 */
	public static String getNameSmoking(Context context, int smoking) {
		String result = "";
		switch (smoking) {
		case 0:
			result = context.getString(R.string.personal_smoking_no_answer);
			break;
		case 1:
			result = context.getString(R.string.personal_smoking_no);
			break;
		case 2:
			result = context.getString(R.string.personal_smoking_occasionally);
			break;
		case 3:
			result = context.getString(R.string.personal_smoking_often);
			break;
		default:
			result = context.getString(R.string.personal_smoking_no_answer);
			break;
		}
		return result;
	}

	/**
	 * Codes 1 to 4 select a reason for meeting someone; 0 and anything outside that range give the
	 * no-answer string.
	 */
	public static String getNameReason(Context context, int reason) {
		String result = "";
		switch (reason) {
		case 0:
			result = context.getString(R.string.personal_reason_no_answer);
			break;
		case 1:
			result = context.getString(R.string.personal_reason_sport_partner);
			break;
		case 2:
			result = context.getString(R.string.personal_reason_friend);
			break;
		case 3:
			result = context.getString(R.string.personal_reason_relationship);
			break;
		case 4:
			result = context.getString(R.string.personal_reason_chat);
			break;
		default:
			result = context.getString(R.string.personal_reason_no_answer);
			break;
		}
		return result;
	}

	/**
	 * Levels 1 to 5 rise from poor to excellent; for example 3 gives the average string, while 0
	 * or 6 give no answer.
	 */
	public static String getNameFitnessLevel(Context context, int fitnessLevel) {
		String result = "";
		switch (fitnessLevel) {
		case 0:
			result = context.getString(R.string.personal_fitness_no_answer);
			break;
		case 1:
			result = context.getString(R.string.personal_fitness_poor);
			break;
		case 2:
			result = context.getString(R.string.personal_fitness_fair);
			break;
		case 3:
			result = context.getString(R.string.personal_fitness_average);
			break;
		case 4:
			result = context.getString(R.string.personal_fitness_good);
			break;
		case 5:
			result = context.getString(R.string.personal_fitness_excellent);
			break;
		default:
			result = context.getString(R.string.personal_fitness_no_answer);
			break;
		}
		return result;
	}

	/**
	 * Levels 1 to 4 go low, average, fluent, native; 0 and any value above 4 or below 0 give the
	 * no-answer string.
	 */
	public static String getLanguageLevel(Context context, int languageLevel) {
		String result = "";
		switch (languageLevel) {
		case 0:
			result = context.getString(R.string.language_level_no_answer);
			break;
		case 1:
			result = context.getString(R.string.language_level_low);
			break;
		case 2:
			result = context.getString(R.string.language_level_average);
			break;
		case 3:
			result = context.getString(R.string.language_level_fluent);
			break;
		case 4:
			result = context.getString(R.string.language_level_native);
			break;
		default:
			result = context.getString(R.string.language_level_no_answer);
			break;
		}
		return result;
	}

	/**
	 * The parameter is named drinking but selects one of six hobby level strings for codes 1 to 6;
	 * 0 and every other value give the "anything" criteria string instead of a no-answer string,
	 * so here 0 means no restriction.
	 */
	public static String getHobbyLevel(Context context, int drinking) {
		String result = "";
		switch (drinking) {
		case 0:
			result = context.getString(R.string.personal_criteria_anything);
			break;
		case 1:
			result = context.getString(R.string.personal_hobby_level_1);
			break;
		case 2:
			result = context.getString(R.string.personal_hobby_level_2);
			break;
		case 3:
			result = context.getString(R.string.personal_hobby_level_3);
			break;
		case 4:
			result = context.getString(R.string.personal_hobby_level_4);
			break;
		case 5:
			result = context.getString(R.string.personal_hobby_level_5);
			break;
		case 6:
			result = context.getString(R.string.personal_hobby_level_6);
			break;
		default:
			result = context.getString(R.string.personal_criteria_anything);
			break;
		}
		return result;
	}

}
