/*
 * Orders NamedRecord items by id, by case-insensitive name or by parsed date. Helpers can reverse
 * a comparator's order or chain several so later ones break ties. Each constant is a stateless
 * Comparator.
 */
package eu.selvoza.webtools.utils;

import android.util.Log;

import eu.selvoza.webtools.model.NamedRecord;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public enum DataItemComparator implements Comparator<NamedRecord> {
	ID_SORT {
		@Override
		public int compare(final NamedRecord c1, final NamedRecord c2) {
			// Ids are cast to int and compared numerically, so 5 sorts before 12.
			return Integer.valueOf((int) c1.getId()).compareTo(Integer.valueOf((int) c2.getId()));
		}
	},

	NAME_SORT {
		@Override
		public int compare(final NamedRecord c1, final NamedRecord c2) {
			// Lower-casing puts "apple" before "Banana", whereas plain compareTo would put
			// "Banana" first because 'B' is below 'a'.
			return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
		}
	},

	DATE_SORT {
		@Override
		public int compare(final NamedRecord c1, final NamedRecord c2) {
			// A date that does not parse as "yyyy-MM-dd HH:mm:ss" sorts before every one
			// that does, and two such dates compare as equal (0), so the order stays consistent.
			int val = 0;
			// A new SimpleDateFormat is made on each call instead of being shared, because that
			// class keeps mutable parse state.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			try {
				Date d1 = format.parse(c1.getDate());
				Date d2 = format.parse(c2.getDate());
				val = d1.compareTo(d2);
			} catch (final ParseException e) {
				e.printStackTrace();
				Log.e("DataItemComparator", "Parse exception whilst comparing dates..");
				val = Boolean.compare(format.parse(c1.getDate(), new ParsePosition(0)) != null,
						format.parse(c2.getDate(), new ParsePosition(0)) != null);
			}
			return val;
		}
	};

	/**
	 * Negates the wrapped result so ascending becomes descending. For example, 3 becomes -3 and 0
	 * stays 0.
	 */
	public static Comparator<NamedRecord> reverse(final Comparator<NamedRecord> other) {
		return new Comparator<NamedRecord>() {
			@Override
			public int compare(final NamedRecord c1, final NamedRecord c2) {
				return other.compare(c1, c2) * -1;
			}
		};
	}

	/**
	 * Returns the first non-zero result in the order given. For example, chain(NAME_SORT,
	 * DATE_SORT) compares dates only for equal names. With no comparators given, every pair
	 * compares as equal.
	 */
	public static Comparator<NamedRecord> chain(final DataItemComparator... comparators) {
		return new Comparator<NamedRecord>() {
			@Override
			public int compare(final NamedRecord c1, final NamedRecord c2) {
				for (final DataItemComparator comparator : comparators) {
					final int result = comparator.compare(c1, c2);
					if (result != 0) {
						return result;
					}
				}
				return 0;
			}
		};
	}
}
