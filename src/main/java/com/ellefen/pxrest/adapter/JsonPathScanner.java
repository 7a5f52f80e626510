package com.ellefen.pxrest.adapter;

import java.io.IOException;

import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.core.RewindableInputStream;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.pxrest.PxRestErrorCodes;

/**
 * Quick scanner that looks for a few fields in a JSON response and positions the input at the results
 */
class JsonPathScanner {

    /**
     * Line, column and offset of the next character to be read; offset counts decoded chars, not
     * bytes.
     */
    private int line, column, offset;
    private int pushedBack = -1;
    /**
     * Position before the last character read, so a '[' or '{' is recorded at its own start rather
     * than just after it.
     */
    private int prevLine = 0, prevColumn = 0, prevOffset = 0;
    private java.io.BufferedReader reader;

    // Masks used to track what we've found so far
    private static final int PATH_1_MASK = 1, PATH_2_MASK = 2, PATH_3_MASK = 4, PATH_4_MASK = 8, PATH_5_MASK = 16, PATH_ROOT_MASK = 32;

    // Locations we've saved so far
    private int arrayLine, arrayColumn, arrayOffset, objectLine, objectColumn, objectOffset;

    /**
     * Reads the configured values from the response and positions the input at the start of the results array or object.
     * Returns line, column, offset and the opening character, or -1 as the last element if no results were found.
     */
    final int[] locateResults(PagedRowReader reader, RewindableInputStream input) throws IOException {
        this.line = 1;
        this.column = 0;
        this.offset = 0;

        // Offsets below count chars from this decoder; skipChars later turns them back into bytes
        // of the rewound stream.
        this.reader = new java.io.BufferedReader(new java.io.InputStreamReader(input, CoreUtil.CHARSET));

        PaginationInfo config = reader.getConfig();
        String pathToResults = reader.getResultsPath();
        int pathMask = PATH_ROOT_MASK;

        // With no usable results path, the first top-level array or object is taken as the results
        // and pathMask becomes 0.
        if (".".equals(pathToResults) || pathToResults == null && reader.isIdentity() || reader.getScanMode() == 1) {
            pathToResults = null;
            pathMask = 0;
        }

        arrayLine = arrayColumn = arrayOffset = objectLine = objectColumn = objectOffset = -1;
        int foundMask = 0;

        // The page size, total rows and total pages are only read from the response when
        // paging mode is 1.
        boolean readsPageCounts = reader.getPagingMode() == 1;

        String[] path = {
                null, // has more
                null, // next page
                null, // page size
                null, // total rows
                null // total pages
        };

        if (config != null) {
            path[0] = config.getHasMoreElement() == null ? null : '/' + CoreUtil.trim(config.getHasMoreElement(), '/');
            path[1] = config.getNextPageElement() == null ? null : '/' + CoreUtil.trim(config.getNextPageElement(), '/');
            path[2] = config.getPageSizeElement() == null ? null : '/' + CoreUtil.trim(config.getPageSizeElement(), '/');
            path[3] = readsPageCounts && config.getTotalRowsElement() != null ? '/' + CoreUtil.trim(config.getTotalRowsElement(), '/') : null;
            path[4] = readsPageCounts && config.getTotalPagesElement() != null ? '/' + CoreUtil.trim(config.getTotalPagesElement(), '/') : null;
        }

        // Bits that must all be found before the scan stops. For example, has more, next page and a
        // results path give 1 + 2 + 32 = 35.
        int wantedMask = (path[0] == null ? 0 : PATH_1_MASK) + (path[1] == null ? 0 : PATH_2_MASK) + (path[2] == null ? 0 : PATH_3_MASK)
                + (path[3] == null ? 0 : PATH_4_MASK) + (path[4] == null ? 0 : PATH_5_MASK) + (pathToResults == null ? 0 : PATH_ROOT_MASK);

        // Reset the values that are read from the response
        if (path[0] != null)
            reader.setHasMore(false);
        // Reset first so a field missing from this response reads as its default and not as a
        // value left from an earlier page.
        if (path[1] != null)
            reader.setNextPageToken(null);
        if (path[2] != null)
            reader.setSavedRowsWanted(0);
        if (path[3] != null)
            reader.setSeekOffset(-1);
        if (path[4] != null)
            reader.setPendingPage(-1);

        // Current key path. Each unquoted '[' or '{' appends '/', and key text is appended while
        // inside quotes. For example, {"a":{"b": builds "/a/b".
        StringBuilder s = new StringBuilder();
        boolean quote = false;
        boolean lookingForValue = true;

        while (true) {
            int c = readChar();

            switch (c) {
            case -1:
                // At end of input a recorded array or object counts as finding everything, so the
                // check below seeks to it. Otherwise -1 marks no results.
                if (arrayOffset != -1 || objectOffset != -1)
                    foundMask = wantedMask;
                else
                    return new int[] { line, column, offset, -1 };
                break;
            case '[':
                if (!quote) {
                    // Only the first array is kept, and only when there is no results path.
                    if (pathToResults == null && arrayOffset == -1) {
                        arrayLine = prevLine;
                        arrayColumn = prevColumn;
                        arrayOffset = prevOffset;
                    }
                    s.append('/');
                    lookingForValue = true;
                } else
                    s.append((char) c);
                break;
            case '{':
                if (!quote) {
                    if (pathToResults == null && objectOffset == -1) {
                        objectLine = prevLine;
                        objectColumn = prevColumn;
                        objectOffset = prevOffset;
                    }
                    s.append('/');
                    lookingForValue = true;
                } else
                    s.append((char) c);
                break;
            case ']':
            case '}':
                if (!quote) {
                    // Drops the last segment and its slash. For example, "/a/b" becomes "/a". When
                    // there is no '/', the path empties.
                    s.setLength(lastIndexOf(s, '/'));
                    lookingForValue = true;
                } else if (lookingForValue)
                    s.append((char) c);
                break;
            case ',':
                if (!quote) {
                    // Keeps the slash and drops the previous key. For example, "/a/b" becomes
                    // "/a/" ready for the next key.
                    s.setLength(lastIndexOf(s, '/') + 1);
                    lookingForValue = true;
                } else if (lookingForValue)
                    s.append((char) c);
                break;
            case ':':
                if (quote) {
                    if (lookingForValue)
                        s.append((char) c);
                } else {
                    // After an unquoted ':' the quoted text that follows is a value, so it is not
                    // added to the path.
                    lookingForValue = false;
                }
                break;
            case '"':
                // Closing quote of a key: each configured path is tried in order and is matched at
                // most once.
                if (quote) {
                    if (lookingForValue) {
                        if ((foundMask & PATH_1_MASK) == 0 && pathMatches(path[0], s)) {
                            reader.setHasMore(readBoolean());
                            foundMask |= PATH_1_MASK;
                        } else if ((foundMask & PATH_2_MASK) == 0 && pathMatches(path[1], s)) {
                            reader.setNextPageToken(readString());
                            foundMask |= PATH_2_MASK;
                        } else if (readsPageCounts && (foundMask & PATH_3_MASK) == 0 && pathMatches(path[2], s)) {
                            reader.setSavedRowsWanted(readInt());
                            foundMask |= PATH_3_MASK;
                            // readInt also swallows the character after the digits, usually ',',
                            // so the path is trimmed here as that ',' would have done.
                            s.setLength(lastIndexOf(s, '/') + 1);
                        } else if (readsPageCounts && (foundMask & PATH_4_MASK) == 0 && pathMatches(path[3], s)) {
                            reader.setSeekOffset(readInt());
                            foundMask |= PATH_4_MASK;
                            s.setLength(lastIndexOf(s, '/') + 1);
                        } else if (readsPageCounts && (foundMask & PATH_5_MASK) == 0 && pathMatches(path[4], s)) {
                            reader.setPendingPage(readInt());
                            foundMask |= PATH_5_MASK;
                            s.setLength(lastIndexOf(s, '/') + 1);
                        } else if ((foundMask & PATH_ROOT_MASK) == 0 && pathMatches(pathToResults, s)) {
                            foundMask |= PATH_ROOT_MASK;

                            // Discard anything recorded earlier so that only the array or object
                            // after the results key counts.
                            objectOffset = arrayOffset = -1;

                            // Results path found, scan until we find an object or array
                            while (arrayOffset == -1 && objectOffset == -1) {
                                c = readChar();
                                switch (c) {
                                case -1:
                                    return new int[] { line, column, offset, -1 };
                                case '[':
                                    arrayLine = prevLine;
                                    arrayColumn = prevColumn;
                                    arrayOffset = prevOffset;
                                    break;
                                case '{':
                                    objectLine = prevLine;
                                    objectColumn = prevColumn;
                                    objectOffset = prevOffset;
                                    break;
                                }
                            }
                            // The bracket opens a level of the key path, as in the main loop.
                            s.append('/');
                        }
                    }
                    lookingForValue = true;
                }
                // Escaped quotes never reach here, because the backslash case consumes the next
                // character.
                quote = !quote;
                break;
            case '\\':
                // The escape is kept, so a key with an escape only matches a path spelled with the
                // same escape.
                s.append('\\');
                c = readChar();
                if (c != -1)
                    s.append((char) c);
                break;
            default:
                // Collect the text of quoted keys; unquoted tokens (numbers, true, null, etc) are ignored
                if (quote && lookingForValue)
                    s.append((char) c);
            }

            if (foundMask == wantedMask) {
                // Without a results path, an object that starts before the first array wins
                if (pathMask == 0 && objectOffset != -1 && arrayOffset != -1 && objectOffset < arrayOffset)
                    return seekObject(input);
                // Otherwise an array is preferred over an object.
                if (arrayOffset != -1)
                    return seekArray(input);
                if (objectOffset != -1)
                    return seekObject(input);
            }
        }
    }

    /**
     * Continues scanning from the given path and position until pathToResults is found, then stops at the following array or object
     */
    public int[] locateResultsAt(String path, String pathToResults, int startingLine, int startingColumn, int startingOffset,
            java.io.BufferedReader reader) throws IOException {
        if (pathToResults == null)
            throw new IllegalArgumentException("pathToResults cannot be null. This method only applies to response that has results multiple levels deep.");

        this.line = startingLine;
        this.column = startingColumn;
        this.offset = startingOffset;

        this.reader = reader;

        // Path building continues from the caller's path, so nesting depth carries over from an
        // earlier scan.
        StringBuilder s = new StringBuilder(path);
        boolean quote = false, lookingForValue = true;

        while (true) {
            int c = readChar();

            switch (c) {
            case -1:
                return new int[] { line, column, offset, -1 };
            case '[':
            case '{':
                if (!quote) {
                    s.append('/');
                    lookingForValue = true;
                } else
                    s.append((char) c);
                break;
            case ']':
            case '}':
                if (!quote) {
                    s.setLength(lastIndexOf(s, '/'));
                    lookingForValue = true;
                } else if (lookingForValue)
                    s.append((char) c);
                break;
            case ',':
                if (!quote) {
                    s.setLength(lastIndexOf(s, '/') + 1);
                    lookingForValue = true;
                } else if (lookingForValue)
                    s.append((char) c);
                break;
            case ':':
                if (quote) {
                    if (lookingForValue)
                        s.append((char) c);
                } else {
                    lookingForValue = false;
                }
                break;
            case '"':
                if (quote) {
                    if (lookingForValue && pathMatches(pathToResults, s)) {
                        // Got what we came for, scan until we find an object or array
                        arrayOffset = objectOffset = -1;
                        while (arrayOffset == -1 && objectOffset == -1) {
                            c = readChar();
                            switch (c) {
                            case -1:
                                return new int[] { line, column, offset, -1 };
                            case '[':
                                arrayLine = prevLine;
                                arrayColumn = prevColumn;
                                arrayOffset = prevOffset;
                                break;
                            case '{':
                                objectLine = prevLine;
                                objectColumn = prevColumn;
                                objectOffset = prevOffset;
                                break;
                            }
                        }
                        // Unlike seekArray, there is no rewind. The reader stays just after the
                        // bracket, and the position returned is the one after it.
                        return new int[] { line, column, offset, c };
                    }
                    lookingForValue = true;
                }
                quote = !quote;
                break;
            case '\\':
                s.append('\\');
                c = readChar();
                if (c != -1)
                    s.append((char) c);
                break;
            default:
                // Collect the text of quoted keys; unquoted tokens (numbers, true, null, etc) are ignored
                if (quote && lookingForValue) {
                    s.append((char) c);
                }
            }
        }
    }

    private final int[] seekArray(RewindableInputStream input) throws IOException {
        skipChars(input, arrayOffset);
        return new int[] { arrayLine, arrayColumn, arrayOffset, '[' };
    }

    private final int[] seekObject(RewindableInputStream input) throws IOException {
        skipChars(input, objectOffset);
        return new int[] { objectLine, objectColumn, objectOffset, '{' };
    }

    /**
     * Rewinds to the start, then skips one UTF-8 sequence per character. The lead byte gives its
     * length: 0xC3 skips 2 bytes, 0xE2 skips 3, 0xF0 skips 4 and counts as two characters, as the
     * decoder gives a surrogate pair for it. The stream is left at the bracket.
     */
    private final void skipChars(RewindableInputStream input, int characters) throws IOException {
        input.rewind();
        while (characters-- > 0) {
            int c = input.read();

            if ((c & 0x80) != 0) { // 2+ bytes encoded
                input.read();
                if ((c & 0x20) != 0) { // 3+ bytes encoded
                    input.read();
                    if ((c & 0x10) != 0) { // 4 bytes encoded, decoded as two chars
                        input.read();
                        characters--;
                    }
                }
            }
            // We read single-byte codepoints as-is
        }
    }

    /**
     * True if two path candidates are an exact match
     */
    private final boolean pathMatches(String path, StringBuilder potential) {
        final int len = potential.length();

        if (path == null || path.length() != len)
            return false;

        for (int i = 0; i < len; i++)
            if (path.charAt(i) != potential.charAt(i))
                return false;

        return true;
    }

    /**
     * Returns 0, not -1, when the char is absent, so setLength never gets a negative length.
     */
    private final int lastIndexOf(StringBuilder s, char c) {
        int i = s.length() - 1;
        while (i >= 0 && s.charAt(i) != c)
            i--;
        return i >= 0 ? i : 0;
    }

    /**
     * Skips to the key's ':', then returns the text between the next pair of quotes, or null for a
     * null value. Escapes are not interpreted.
     */
    private final String readString() throws IOException {
        int c = readChar();
        while (c != ':' && c != -1)
            c = readChar();
        while (c != '"' && c != 'n' && c != -1)
            c = readChar();
        if (c == 'n')
            return null;
        StringBuilder s = new StringBuilder();
        c = readChar();
        while (c != '"' && c != -1) {
            s.append((char) c);
            c = readChar();
        }
        return s.toString();
    }

    /**
     * Skips to ':' and then to the first digit, so a '-' sign is dropped. No overflow check. The
     * first non-digit is consumed, and end of input yields 0.
     */
    private final int readInt() throws IOException {
        int c = readChar(), i = 0;
        while (c != ':' && c != -1)
            c = readChar();
        while ((c < '0' || c > '9') && c != -1)
            c = readChar();
        while (c >= '0' && c <= '9') {
            i = 10 * i + (c - '0');
            c = readChar();
        }
        return i;
    }

    /**
     * A null value reads as false. Any token other than true, false or null raises error 9812.
     */
    private final boolean readBoolean() throws IOException {
        int c = readChar();
        while (c != ':' && c != -1)
            c = readChar();
        while (c != 't' && c != 'f' && c != 'n' && c != -1)
            c = readChar();

        switch (c) {
        case 'f':
            if (!(readChar() == 'a' && readChar() == 'l' && readChar() == 's' && readChar() == 'e'))
                throw ErrorFactory.create(PxRestErrorCodes.ERROR_9812);
            return false;
        case 'n':
            if (!(readChar() == 'u' && readChar() == 'l' && readChar() == 'l'))
                throw ErrorFactory.create(PxRestErrorCodes.ERROR_9812);
            return false;
        case 't':
            if (!(readChar() == 'r' && readChar() == 'u' && readChar() == 'e'))
                throw ErrorFactory.create(PxRestErrorCodes.ERROR_9812);
            return true;
        default:
            throw ErrorFactory.create(PxRestErrorCodes.ERROR_9812);
        }
    }

    /**
     * Reads a character and tracks its line, column and offset
     */
    private final int readChar() throws IOException {
        prevLine = line;
        prevColumn = column;
        prevOffset = offset;

        int c;

        // A pushed-back character is returned without moving line, column or offset. prev* now
        // equal the current position.
        if (pushedBack != -1) {
            c = pushedBack;
            pushedBack = -1;
            return c; // We've already accounted for the character
        }

        c = reader.read();

        offset++;

        switch (c) {
        case -1:
        // '\r' does not advance the column, so a CRLF counts as one line break.
        case '\r':
            break;
        case '\n':
            line++;
            column = 0;
            break;
        default:
            column++;
        }

        return c;
    }

}
