/*
 * Maps each supported language to a lowercase code used to look it up, except ZH_CN, which keeps
 * its region as "zh_CN". fromCode compares case-insensitively, so "ZH_cn" yields ZH_CN, and it
 * returns DEFAULT for an unknown code or null.
 */
package org.ixrara.bubblelevel;

public enum Language {
	DEFAULT,
	DE,
	EN,
	ES,
	FA,
	FR,
	IT,
	PL,
	PT,
	RU,
	AR,
	KO,
	JA,
	ZH,
	ZH_CN,
	SV,
  NL;

	public static Language fromCode(String code) {
		for (Language language : Language.values()) {
			if (language.getCode().equalsIgnoreCase(code)) {
				return language;
			}
		}
		return DEFAULT;
	}

	public String getCode() {
		switch (this) {
			case DEFAULT:
				return "default";
			case DE:
				return "de";
			case EN:
				return "en";
			case ES:
				return "es";
			case FA:
				return "fa";
			case FR:
				return "fr";
			case IT:
				return "it";
			case PL:
				return "pl";
			case PT:
				return "pt";
			case RU:
				return "ru";
			case AR:
				return "ar";
			case KO:
				return "ko";
			case JA:
				return "ja";
			case ZH:
				return "zh";
			case ZH_CN:
				return "zh_CN";
			case SV:
				return "sv";
      case NL:
        return "nl";
			default:
				return "default";
		}
	}
}
