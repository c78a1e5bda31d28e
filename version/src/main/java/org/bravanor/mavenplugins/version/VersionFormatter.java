package org.bravanor.mavenplugins.version;

import org.bravanor.mavenplugins.version.exception.VersionParseException;

/**
 * The VersionFormatter is responsible for formatting a string to a version
 * object and vise versa. A formatter is initiated with a pattern.
 * <p>
 * The format pattern needs to describe the version in a way a formatter can
 * parse and format. In a simplified form a version number has groups separated
 * with dots. In a group a translation table can be added. The formatter will
 * translate between numbers with this table. For example 1 means alpha.
 * <p>
 * Lets start with the most simple example. We want to format the version
 * "1.0-1" as "v1.0-alpha". The pattern we need is this: "v#.#-#{1:alpha}". To
 * break it down: "v#", here we added "v" as constant followed by # to mark a
 * number. The second group uses a constant "." and another "#" which marks an
 * other number. Then the third group is started with a constant "-" and uses a
 * translation marked by "#{". The translation states the number to replace "1"
 * and the string to use "alpha".
 * 
 * <p>
 * Summary
 * <ul>
 * <li>formatting a string to version:
 * <ul>
 * <li>after consuming a number we added automatically a "."
 * </ul>
 * </ul>
 * 
 */
public class VersionFormatter {
	/**
	 * One pattern drives both directions; a new Formatter or Parser is built per call, so this
	 * object keeps no parse state.
	 */
	private String pattern;

	public VersionFormatter(String pattern) {
		super();
		this.pattern = pattern;
	}

	/**
	 * Returns a Version built from dotted digits; e.g. "v1.0-alpha" with pattern "v#.#-#{1:alpha}"
	 * becomes "1.0.1".
	 */
	public Version parse(String version) throws VersionParseException {
		return new Parser(pattern, version).parse();
	}

	public String format(Version version) {
		return new Formatter(pattern, version).format();
	}

	private class Formatter {
		private Version version;
		private String pattern;

		private Formatter(String format, Version version) {
			this.version = version;
			this.pattern = format;
		}

		/**
		 * Walks the pattern once, copying constants and consuming digits in order, one per '#'.
		 * Constants inside a skipped optional block are not written.
		 */
		public String format() {
			final int[] digits = version.getVersion();
			boolean skip = false;
			StringBuffer buffer = new StringBuffer();
			int index = 0;

			for (int patternPos = 0; patternPos < pattern.length(); patternPos++) {
				if (pattern.charAt(patternPos) == ')') {
					skip = false; // do not skip adding chars after optional
									// block

					// wildcard, repeat the optional block
					if (isNextChar(patternPos, '*')) {
						// Once the '#' after the block can take all digits left the '*' is stepped
						// over; otherwise the optional block is written again.
						if (remaining(patternPos) >= digits.length - index) {
							// step over the wildcard
							patternPos++;
						} else {
							// step back to last optional bracket and try again
							final String trace = pattern.substring(0, patternPos);
							// Minus one because the loop increment then lands patternPos on the
							// '(' itself.
							patternPos = trace.lastIndexOf('(') - 1;
						}
					}
				} else if (pattern.charAt(patternPos) == '(') {
					// do we have empty positions left
					if (remaining(patternPos) >= digits.length - index) {
						// Skip the block when the '#' outside blocks from here on can take all
						// digits left. E.g. "#(.#)*-#" with digits [1,2,3]: at '(' index is 1, one
						// '#' remains but two digits remain, so the block is written and the
						// result is "1.2-3".
						skip = true;
					}
				} else if (!skip && pattern.charAt(patternPos) == '#') {
					// do we need to translate a char
					if (isNextChar(patternPos, '{')) {
						// translate returns the index of '}', so the loop increment resumes right
						// after the table.
						patternPos = translate(buffer, patternPos, digits[index++]);
					} else {
						buffer.append(Integer.toString(digits[index++]));
					}
				} else if (!skip) {
					buffer.append(pattern.charAt(patternPos));
				}
			}

			return buffer.toString();
		}

		private boolean isNextChar(int patternPos, char c) {
			return ((patternPos + 1) < pattern.length()) && pattern.charAt(patternPos + 1) == c;
		}

		/**
		 * Scans from the '#' to '}', matching the digit text against each source key; after a
		 * matching ':' the text is copied up to the next ',' or '}'. If no key matches, nothing is
		 * appended for this digit.
		 */
		private int translate(StringBuffer buffer, int position, int digit) {
			int matched = 0;
			boolean skip = true;
			String value = Integer.toString(digit);

			// find matching for source value
			int pos = position;
			while (pattern.charAt(pos) != '}') {
				if (pattern.charAt(pos) == ':' && matched == value.length()) {
					// found source position, append value
					skip = false;
				} else if (pattern.charAt(pos) == ',') {
					// for multiple source values
					matched = 0;
					skip = true;
				} else if (skip) {
					if (value.length() > matched && pattern.charAt(pos) == value.charAt(matched)) {
						matched++;
					} else {
						matched = 0;
					}
				} else {
					// add translation to buffer
					buffer.append(pattern.charAt(pos));
				}
				pos++;
			}

			return pos;
		}

		/**
		 * Counts '#' outside optional blocks from position to the end; called on a '(', so that
		 * block's own markers are not counted.
		 */
		private int remaining(int position) {
			int remaining = 0;
			boolean skip = false;

			for (int i = position; i < pattern.length(); i++) {
				if (pattern.charAt(i) == ')') {
					skip = false;
				} else if (pattern.charAt(i) == '(') {
					skip = true;
				} else if (!skip && pattern.charAt(i) == '#') {
					remaining++;
				}
			}

			return remaining;
		}
	}

	/**
	 * Parser for reading simple and complex version strings.
	 * <p>
	 * Since we also have to deal with translations and wildcards we have to
	 * clean up later.
	 * 
	 */
	private class Parser {
		// definition of global members since we need subroutines on the object
		private String pattern;
		/**
		 * Both cursors start at 0 and are shared with translate(), which advances them in place.
		 */
		private int patternPos;
		private int sourcePos;
		private StringBuffer buffer;
		/**
		 * Source position and buffer length where the current optional block started.
		 */
		private int blockSourcePos;
		private int blockBufferLength;
		String value;

		public Parser(String pattern, String value) {
			this.pattern = pattern;
			this.value = value;
			this.buffer = new StringBuffer();
		}

		public Version parse() throws VersionParseException {
			boolean strict = true;
			while (patternPos < pattern.length()) {
				// digit
				if (pattern.charAt(patternPos) == '#') {
					// translations
					if (isNextChar('{')) {
						patternPos += 2;
						translate();
					}
					// no translation, copy plain numbers
					else {
						// When no digit is at sourcePos the group is still closed with a dot,
						// giving an empty component.
						while (sourcePos < value.length() && (value.charAt(sourcePos) >= '0' && value.charAt(sourcePos) <= '9')) {
							buffer.append(value.charAt(sourcePos++));
						}
						buffer.append(".");
						patternPos++;
					}
				}
				// a branch of the pattern open, set strict mode to false
				else if (pattern.charAt(patternPos) == '(') {
					strict = false;
					blockSourcePos = sourcePos;
					blockBufferLength = buffer.length();
					patternPos++;
				}
				// a branch of the pattern closed, reset strict mode
				else if (pattern.charAt(patternPos) == ')') {
					// a wildcard is following
					if (isNextChar('*')) {
						// step to the beginning of the last optional block and
						// try again
						final String trace = pattern.substring(0, patternPos);
						// No loop increment follows, so patternPos lands on '(' and the next pass
						// turns strict off again.
						patternPos = trace.lastIndexOf('(');
						strict = true;
					}
					// no wildcard, move on
					else {
						strict = true;
						patternPos++;
					}
				}
				// constants
				// using strict for branches
				else if (sourcePos < value.length() && (value.charAt(sourcePos) == pattern.charAt(patternPos))) {
					patternPos++;
					sourcePos++;
				} else if (strict) {
					// Outside an optional block a mismatched constant is fatal; inside one it
					// leads to backtracking below.
					throw new VersionParseException("unable to parse " + buffer.toString() + " " + value);
				}
				// failed to match branch, try to continue
				else {
					// reset source and buffer to last beginning of branch
					sourcePos = blockSourcePos;
					buffer.setLength(blockBufferLength);

					// move to the next branch
					patternPos = pattern.indexOf(')', patternPos) + 1;
					// A failed block also ends its repetition, so a following '*' is stepped over.
					if (patternPos < pattern.length() && pattern.charAt(patternPos) == '*') {
						patternPos++;
					}
				}
			}

			// remove trailing dot
			buffer.deleteCharAt(buffer.length() - 1);

			return Version.valueOf(buffer.toString());
		}

		/**
		 * Entered with patternPos on the first key digit after "#{". Keys must be digits; entries
		 * are tried in order and the first whose text matches the start of the remaining source
		 * wins, appending its key and a dot.
		 */
		private void translate() throws VersionParseException {
			StringBuffer translationNumber = new StringBuffer();

			// read translation source number
			while (pattern.charAt(patternPos) != ':') {
				if (isPatternCharNumber()) {
					translationNumber.append(pattern.charAt(patternPos));
					patternPos++;
				} else {
					throw new VersionParseException("error in pattern at index " + patternPos + " expected a number but found "
							+ pattern.charAt(patternPos));
				}
			}

			// compare translation with version
			patternPos++;
			// Restored when this entry's text fails, so the next entry starts from the same source
			// position.
			int sourceMark = sourcePos;

			// move source in lockstep
			while (sourcePos < value.length() && pattern.charAt(patternPos) == value.charAt(sourcePos)) {
				patternPos++;
				sourcePos++;
			}

			// if next char is , for other translations or } then we have a match
			if (pattern.charAt(patternPos) == ',' || pattern.charAt(patternPos) == '}') {
				// Only a prefix match is needed; source text after the entry is left for the rest
				// of the pattern.
				buffer.append(translationNumber);
				buffer.append(".");

				// skip to the pattern behind }
				while (pattern.charAt(patternPos) != '}') {
					patternPos++;
				}
				patternPos++;
			}
			// try next translation
			else {
				// reset source
				sourcePos = sourceMark;

				// step to the next translation
				while (pattern.charAt(patternPos) != ',' && pattern.charAt(patternPos) != '}') {
					patternPos++;
				}

				// no more translations
				if (pattern.charAt(patternPos) == '}') {
					// Reached after the last entry failed; sourceMark is where matching started.
					throw new VersionParseException("no translation value found for source position " + sourceMark + " search ended at pattern position "
							+ patternPos);
				}
				// there is a next translation, jump over , and start searching
				patternPos++;
				// One level of recursion per entry tried.
				translate();
			}
		}

		boolean isPatternCharNumber() {
			return pattern.charAt(patternPos) >= '0' && pattern.charAt(patternPos) <= '9';
		}

		private boolean isNextChar(char c) {
			return ((patternPos + 1) < pattern.length()) && pattern.charAt(patternPos + 1) == c;
		}
	}
}
