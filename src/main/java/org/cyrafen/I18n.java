/*
 * Resolves the interface language, loads messages from UTF-8 properties files on the classpath,
 * and formats localized text, plurals and dates. setLanguage normalizes the requested code and
 * turns "system" into the detected language. If that translation lacks coverage it falls back to
 * "en", then to the base language, and installs a MessageBundle that looks each key up in the
 * selected, English and base property sets in that order. currentBundle calls setLanguage lazily
 * on first use, and every formatting method reads through it. A missing key comes back wrapped in
 * exclamation marks.
 */
package org.cyrafen;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import org.cyrafen.i18n.Languages;
import org.cyrafen.i18n.PluralCategory;
import org.cyrafen.util.Log;

public final class I18n {
	/**
	 * Sentinel meaning "follow the operating system"; normalizeCode also returns it for null,
	 * blank or unrecognized input.
	 */
	public static final String systemCode = "system";

	/**
	 * The base language: its messages come from the suffix-less messages.properties, and
	 * isSupported accepts it without a coverage check.
	 */
	private static final String defaultCode = "zh";
	private static final String[][] languageTable = buildLanguageTable();

	/**
	 * With a base bundle of 200 keys, a translation needs at least 190 keys (200 * 0.95) to count
	 * as supported.
	 */
	public static final double MIN_COVERAGE =
			0.95;
	/**
	 * -1 means not yet counted. englishKeyCount fills it once; it stays 0 if the base file is
	 * absent or unreadable, which makes every other code unsupported.
	 */
	private static volatile int cachedBaseSize = -1;

	private static volatile ResourceBundle bundle;
	/**
	 * Holds "system" until setLanguage runs; afterwards it holds the code setLanguage actually
	 * chose, which may be a fallback.
	 */
	private static volatile String configuredCode = systemCode;
	private static volatile Locale cachedLocale;

	private static String[][] buildLanguageTable() {
		String[][] table = new String[Languages.LANGUAGES.size()][];
		for (int i = 0; i < Languages.LANGUAGES.size(); i++) {
			Languages.Language language = Languages.LANGUAGES.get(i);
			table[i] = new String[] { language.code(), language.nativeName() };
		}
		return table;
	}

	private I18n() {
	}

	/**
	 * The code detected for "system" is checked by isSupported but not passed through
	 * normalizeCode again.
	 */
	public static synchronized void setLanguage(String configured) {
		String normalized = normalizeCode(configured);
		if (systemCode.equals(normalized)) {
			normalized = systemLanguageCode();
		}
		String requested = normalized;
		if (!isSupported(normalized)) {
			// Example: a request for an under-covered "fr" becomes "en" if English passes the
			// coverage check, and otherwise "zh"; an unsupported "en" goes straight to "zh".
			normalized = !"en".equals(normalized) && isSupported("en") ? "en" : defaultCode;
			final String effective = normalized;
			Log.warn(() -> "[PV-I18N] 语言包未就绪：请求=" + requested
					+ " → 实际使用=" + effective);
		}
		configuredCode = normalized;
		// Cleared so that currentLocale derives the locale again from the new code.
		cachedLocale = null;
		// All three property sets are loaded eagerly; a missing or unreadable file yields an empty
		// set, so lookups fall through to the next one.
		bundle = new MessageBundle(loadBundle(normalized), loadBundle("en"), loadBundle(defaultCode),
				Locale.forLanguageTag(normalized));
	}

	/**
	 * Double-checked caching: the volatile read skips the lock once a locale is cached, and
	 * "system" maps to the default FORMAT locale.
	 */
	public static Locale currentLocale() {
		Locale locale = cachedLocale;
		if (locale != null)
			return locale;

		synchronized (I18n.class) {
			if (cachedLocale == null) {
				String code = configuredCode;
				cachedLocale = code == null || systemCode.equals(code)
						? Locale.getDefault(Locale.Category.FORMAT)
						: Locale.forLanguageTag(code);
			}
			return cachedLocale;
		}
	}

	public static String configuredCode() {
		return configuredCode;
	}

	public static String currentLanguageName() {
		return languageName(configuredCode);
	}

	public static String languageName(String code) {
		for (String[] row : languageTable) {
			if (row[0].equals(code))
				return row[1];
		}
		// Unknown codes are echoed back unchanged, and null becomes an empty string.
		return code == null ? "" : code;
	}

	public static List<LanguageOption> availableLanguages() {
		List<LanguageOption> result = new ArrayList<>();
		for (String[] row : languageTable) {
			// isSupported reloads the translation file for each row, so this list costs one file
			// read per live language.
			if (Languages.isLive(row[0]) && isSupported(row[0]))
				result.add(new LanguageOption(row[0], row[1]));
		}
		return result;
	}

	public static String normalizeCode(String v) {
		if (v == null)
			return systemCode;
		// Matching ignores case and surrounding spaces but returns the table's own spelling, so "
		// EN " yields the "en" row when that row exists.
		String s = v.trim().toLowerCase(Locale.ROOT);
		if (s.isEmpty() || systemCode.equals(s))
			return systemCode;

		for (String[] row : languageTable) {
			if (row[0].toLowerCase(Locale.ROOT).equals(s))
				return row[0];
		}
		return systemCode;
	}

	private static String systemLanguageCode() {
		return Languages.detectSystemLanguage();
	}

	// A translation counts as supported once it has at least MIN_COVERAGE of the base bundle's keys.
	private static boolean isSupported(String code) {
		// Any failure while reading or counting keys is treated as unsupported.
		if (code == null || code.isBlank())
			return false;
		if (defaultCode.equalsIgnoreCase(code))
			return true;
		URL url = bundleUrl(code);
		if (url == null)
			return false;
		try {
			int size = loadProperties(url).size();
			int englishCount = englishKeyCount();
			return englishCount > 0 && size >= englishCount * MIN_COVERAGE;
		} catch (Exception silenced) {
			return false;
		}
	}

	private static URL bundleUrl(String code) {
		// Hyphens become underscores, so "pt-BR" maps to messages_pt_BR.properties.
		return I18n.class.getResource("/i18n/messages_" + code.replace('-', '_') + ".properties");
	}

	private static Properties loadProperties(URL url) throws IOException {
		Properties properties = new Properties();
		// A UTF-8 reader is used because Properties.load on a raw stream would decode the file as
		// ISO-8859-1.
		try (InputStream stream = url.openStream();
				InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	/**
	 * Never throws; failures become an empty Properties.
	 */
	private static Properties loadBundle(String code) {
		try {
			URL url = defaultCode.equalsIgnoreCase(code)
					? I18n.class.getResource("/i18n/messages.properties")
					: bundleUrl(code);
			return url == null ? new Properties() : loadProperties(url);
		} catch (Exception silenced) {
			return new Properties();
		}
	}

	/**
	 * Null property sets are skipped. A null result makes ResourceBundle.getString throw
	 * MissingResourceException, which the callers turn into "!key!".
	 */
	static String lookup(Properties selected, Properties english, Properties fallback, String key) {
		String value = selected == null ? null : selected.getProperty(key);
		if (value == null && english != null)
			value = english.getProperty(key);
		if (value == null && fallback != null)
			value = fallback.getProperty(key);
		return value;
	}

	private static int englishKeyCount() {
		int cached = cachedBaseSize;
		if (cached >= 0)
			return cached;

		synchronized (I18n.class) {
			if (cachedBaseSize < 0) {
				URL resource = I18n.class.getResource("/i18n/messages.properties");
				int count = 0;
				if (resource != null) {
					try {
						count = loadProperties(resource).size();
					} catch (Exception silenced) {
					}
				}
				cachedBaseSize = count;
			}
			return cachedBaseSize;
		}
	}

	private static final class MessageBundle extends ResourceBundle {
		private final Properties selectedProps;
		private final Properties englishProps;
		private final Properties fallbackProps;
		private final Locale locale;

		MessageBundle(Properties selected, Properties english, Properties fallback, Locale locale) {
			this.selectedProps = selected;
			this.englishProps = english;
			this.fallbackProps = fallback;
			this.locale = locale;
		}

		@Override
		protected Object handleGetObject(String key) {
			return I18n.lookup(selectedProps, englishProps, fallbackProps, key);
		}

		@Override
		public Enumeration<String> getKeys() {
			// A TreeSet removes keys that appear in several sets and returns them sorted.
			Set<String> set = new TreeSet<>();
			set.addAll(selectedProps.stringPropertyNames());
			set.addAll(englishProps.stringPropertyNames());
			set.addAll(fallbackProps.stringPropertyNames());
			return Collections.enumeration(set);
		}

		@Override
		public Locale getLocale() {
			return locale;
		}
	}

	public static ResourceBundle currentBundle() {
		ResourceBundle current = bundle;
		if (current == null) {
			// setLanguage is synchronized on the same class lock, so calling it here re-enters the
			// lock without blocking.
			synchronized (I18n.class) {
				if (bundle == null)
					setLanguage(systemCode);
				current = bundle;
			}
		}
		return current;
	}

	public static String translate(String key) {
		try {
			return currentBundle().getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}

	public static String formatMessage(String key, Object... args) {
		try {
			String pattern = currentBundle().getString(key);
			return new MessageFormat(pattern, currentLocale()).format(args);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}

	public static String formatPlural(String key, long count, Object... extra) {
		// Tries key.<plural keyword>, then key.other, then the bare key. For example, a count
		// whose category keyword is "one" first looks for "items.one".
		String pattern = firstExistingKey(
				key + "." + PluralCategory.forCount(currentLocale(), count).keyword(),
				key + ".other",
				key);
		if (pattern == null) {
			return "!" + key + "!";
		}
		// The count becomes argument {0} and the extra arguments shift to {1} onward.
		Object[] args = new Object[extra.length + 1];
		args[0] = count;
		System.arraycopy(extra, 0, args, 1, extra.length);
		return new MessageFormat(pattern, currentLocale()).format(args);
	}

	/**
	 * Returns null instead of throwing when no candidate key exists.
	 */
	private static String firstExistingKey(String... keys) {
		for (String key : keys) {
			try {
				return currentBundle().getString(key);
			} catch (MissingResourceException e) {
				// try the next key
			}
		}
		return null;
	}

	public static String formatDate(LocalDate date, FormatStyle style) {
		return DateTimeFormatter.ofLocalizedDate(style)
				.withLocale(currentLocale())
				.format(date);
	}

	public static String formatDateTime(LocalDateTime dt, FormatStyle dateStyle, FormatStyle timeStyle) {
		return DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle)
				.withLocale(currentLocale())
				.format(dt);
	}

	public static String formatYearMonth(YearMonth ym) {
		// Year and month are passed as strings so MessageFormat does not add digit grouping; month
		// 3 becomes "03".
		String year = String.valueOf(ym.getYear());
		String month = String.format(Locale.ROOT, "%02d", ym.getMonthValue());
		String pattern = firstExistingKey("main.status.dateFormat.yearMonth");
		if (pattern != null) {
			return new MessageFormat(pattern, currentLocale()).format(new Object[] { year, month });
		}
		// Without a translated pattern, the parts are joined with the year and month suffix keys,
		// and a missing suffix shows up as "!key!".
		return year + translate("main.status.dateFormat.year") + month
				+ translate("main.status.dateFormat.month");
	}

	public record LanguageOption(String code, String displayName) {
		/**
		 * Returns the same value as code().
		 */
		public String value() {
			return code;
		}
	}
}
