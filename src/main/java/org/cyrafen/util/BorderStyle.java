/*
 * Lists the print border choices; each holds a translation key, so toString returns the label in
 * the current I18n language at the time of each call.
 */
package org.cyrafen.util;

import org.cyrafen.I18n;

/**
 * 打印边框类型
 * <p>文案按 {@link org.cyrafen.I18n} 当前语种动态解析</p>
 */
public enum BorderStyle {
	/** 无边框 */
	NONE("print.border.none"),
	/** 细白边框 */
	THIN_WHITE("print.border.thinWhite"),
	/** 粗白边框 */
	THICK_WHITE("print.border.thickWhite"),
	/** 投影 */
	DROP_SHADOW("print.border.dropShadow");

	private final String i18nKey;

	BorderStyle(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	@Override
	public String toString() {
		return I18n.translate(this.i18nKey);
	}
}
