package com.lanvadex.airspeed.db;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.apache.log4j.Logger;

/**
 * Rewrites SQL Server query text for another database.
 *
 * The query is read as a stream of tokens and specific keywords, functions and types
 * are replaced with the substitutes configured through the setters.
 */
public class QueryRewriter {

    private static final Logger logger = Logger.getLogger(QueryRewriter.class);

    private static final char TT_QUOTE = '\'';
    private static final char TT_OPENPAREN = '(';
    private static final char TT_CLOSEPAREN = ')';
    private static final char TT_DOT = '.';

    /**
     * These are bit flags for one block. Each parenthesised level keeps its own copy, so an inner
     * FROM or WHERE never changes the outer query.
     */
    private static final int PARSE_FIRST_TOKEN = 1;
    private static final int PARSE_FIRST_SELECT = 2;
    private static final int PARSE_SELECT = 4;
    private static final int PARSE_FROM = 8;
    private static final int PARSE_WHERE = 16;
    private static final int PARSE_CREATE = 32;
    private static final int PARSE_UNITS = 64;
    private static final int PARSE_SECONDS = 128;
    private static final int PARSE_UNIQUE = 256;

    /**
     * Additional conversion flags
     */
    private static final int PARSE_NOT_FIRST = ~PARSE_FIRST_TOKEN;
    /**
     * The NOT_ masks clear a single flag when combined with &=.
     */
    private static final int PARSE_NOT_UNITS = ~PARSE_UNITS;
    private static final int PARSE_NOT_UNIQUE = ~PARSE_UNIQUE;

    private String m_missingFrom = null;
    private String m_before_subselect = null;
    private String m_after_subselect = null;
    private String m_currentTimestamp = null;
    private String m_top = null;
    private String m_coalesce = null;
    private String m_nvarchar = null;
    private String m_nchar = null;
    /**
     * Sizes are clamped only when this is above zero, so the default of -1 leaves them as written.
     */
    private int m_nvarcharLimit = -1;
    private String m_ntext = null;
    private String m_datetime = null;
    private String m_unitsSecond = null;
    private String m_unique = null;

    private String m_dbOwner = null;

    public void setMissingFrom(final String substitute) {
        m_missingFrom = substitute;
    }

    public void setSubselect(final String before, final String after) {
        m_before_subselect = before;
        m_after_subselect = after;
    }

    public void setCurrentTimestamp(final String substitute) {
        m_currentTimestamp = substitute;
    }

    public void setTop(final String substitute) {
        m_top = substitute;
    }

    public void setCoalesce(final String substitute) {
        m_coalesce = substitute;
    }

    public void setNchar(final String substitute) {
        m_nchar = substitute;
    }

    public void setNvarchar(final String substitute) {
        m_nvarchar = substitute;
    }

    public void setNtext(final String substitute) {
        m_ntext = substitute;
    }

    public void setNvarcharLimit(final int max) {
        m_nvarcharLimit = max;
    }

    public void setDatetime(final String substitute) {
        m_datetime = substitute;
    }

    public void setUnitsecond(final String substitute) {
        m_unitsSecond = substitute;
    }

    public void setUnique(final String substitute) {
        m_unique = substitute;
    }

    /**
     * Sets a database owner id to be used to override the DBO prefix.
     *
     * Words in the query text starting with dbo. get this value as their prefix instead.
     * If set to "", then the dbo prefix is dropped.
     *
     * @param dbOwner value to use as the database owner id.
     */
    public void setDBOwner(final String dbOwner) {
        m_dbOwner = dbOwner;
    }

    /**
     * Rewrites a query written for SQL Server using the configured substitutes.
     *
     * The routine reads through the SQL Server query as a stream of <tt>StreamToken</tt>
     * objects and appends the rewritten query text to a buffer. Each time an open parenthesis
     * is encountered, the parseBlock method is called recursively to process the
     * parenthetical expression as a block.
     *
     * @param sql A query written for SQL Server. Does not need to be trimmed, as
     * the StreamTokenizer ignores whitespace outside of quoted strings.
     */
    public String rewrite(final String sql) throws IOException {

        // The whole query is read from memory, so the IOException declared here comes only from
        // the size checks after NVARCHAR.
        final PushbackReader in = new PushbackReader(new StringReader(sql));
        final StreamTokenizer st = new StreamTokenizer(in);

        final StringBuffer result = new StringBuffer();

        // Every character starts out ordinary, so there is no number parsing and no comment
        // handling, and '/' and '-' reach the default branch as single characters. The quote stays
        // ordinary too: parseBlock reads each string literal from the reader itself.
        st.resetSyntax();

        st.eolIsSignificant(false);
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');
        // Dots, digits and '@' are word characters, so "dbo.users", "1.5" and "@@spid" each arrive
        // as one word.
        st.wordChars('.', '.');
        st.wordChars('_', '_');
        st.wordChars('@', '@');

        // Every control character and the space are whitespace. Spacing in the output is rebuilt
        // by the rules below, not copied from the input.
        st.whitespaceChars(0, ' ');

        parseBlock(st, in, result);

        return result.toString();
    }

    private boolean parseBlock(final StreamTokenizer st, final PushbackReader in, final StringBuffer converted) throws IOException {
        // A fresh block starts with the first-token flag set, so nothing is spaced directly after
        // an opening '('.
        int flags = PARSE_FIRST_TOKEN;
        int tt = 0;

        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            String token = st.sval;
            tt = st.ttype;
            if (tt != StreamTokenizer.TT_WORD) {
                flags = flushHeld(flags, converted);
            }
            switch (tt) {
                case StreamTokenizer.TT_WORD:
                    // Words and quoted strings get one leading space unless they open the block.
                    // Punctuation gets none, so "a,b" becomes "a, b".
                    if (0 == (flags & PARSE_FIRST_TOKEN)) {
                        converted.append(' ');
                    }
                    if (token.equalsIgnoreCase("SECOND")) {
                        if (0 != (flags & PARSE_UNITS)) {
                            if (null != m_unitsSecond) {
                                token = m_unitsSecond;
                            } else {
                                token = "UNITS SECOND";
                            }
                            flags &= PARSE_NOT_UNITS;  // done with units
                        }
                    } else if (token.equalsIgnoreCase("UNITS")) {
                        // UNITS is held back until the next word shows whether it is the pair
                        // "UNITS SECOND".
                        flags |= PARSE_UNITS;
                        continue;  // handled together with the next word
                    } else if (0 != (flags & PARSE_UNITS)) {
                        // If the held UNITS is not followed by SECOND, it is written out again
                        // before the current word.
                        converted.append("UNITS ");
                        flags &= PARSE_NOT_UNITS;
                    }
                    if ((token.equalsIgnoreCase("UNIQUE")) && (null != m_unique)) {
                        // UNIQUE is held back only when a substitute is set, because then m_unique
                        // is known to be non-null below.
                        flags |= PARSE_UNIQUE;
                        continue;  // handled together with the next word
                    } else if (0 != (flags & PARSE_UNIQUE)) {
                        flags &= PARSE_NOT_UNIQUE;
                        if (token.equalsIgnoreCase("INDEX")) {
                            // An empty substitute drops UNIQUE and leaves only INDEX.
                            if (m_unique.length() > 0) {
                                converted.append(m_unique).append(' ');
                            }
                            converted.append("INDEX");
                            continue;
                        }
                        converted.append("UNIQUE ");
                    }
                    if ((token.equalsIgnoreCase("CURRENT_TIMESTAMP")) && (null != m_currentTimestamp)) {
                        token = m_currentTimestamp;
                    } else if ((token.equalsIgnoreCase("TOP")) && (null != m_top)) {
                        token = m_top;
                    } else if ((token.equalsIgnoreCase("COALESCE")) && (null != m_coalesce)) {
                        token = m_coalesce;
                    } else if (token.equalsIgnoreCase("CREATE")) {
                        flags |= PARSE_CREATE;
                    } else if (token.equalsIgnoreCase("SELECT")) {
                        flags |= PARSE_SELECT;
                        if (0 != (flags & PARSE_FIRST_TOKEN)) {
                            flags |= PARSE_FIRST_SELECT;
                        }
                    } else if (token.equalsIgnoreCase("FROM")) {
                        flags |= PARSE_FROM;
                    } else if (token.equalsIgnoreCase("WHERE")) {
                        flags |= PARSE_WHERE;
                        // A SELECT with no FROM in this block gets the substitute inserted before
                        // WHERE.
                        if ((PARSE_SELECT == (flags & (PARSE_FROM | PARSE_SELECT))) && (null != m_missingFrom)) {
                            converted.append(m_missingFrom);
                            converted.append(' ');
                            // The substitute already has its own WHERE, so the query's WHERE
                            // becomes AND. For example, "FROM t WHERE 1=1" turns "SELECT x WHERE
                            // y" into "SELECT x FROM t WHERE 1=1 AND y".
                            if (m_missingFrom.toUpperCase().indexOf(" WHERE ") >= 0) {
                                token = "AND";
                            }
                        }
                    } else if (token.equalsIgnoreCase("NCHAR")) {
                        if (null != m_nchar) {
                            token = m_nchar;
                        }
                    } else if (token.equalsIgnoreCase("NVARCHAR")) {
                        if (null != m_nvarchar) {
                            token = m_nvarchar;
                        }
                        if (m_nvarcharLimit > 0) {
                            // This looks one token ahead. A type with no size is pushed back and
                            // left unchanged.
                            if (st.nextToken() != TT_OPENPAREN) {
                                st.pushBack();
                            } else {
                                if (st.nextToken() != StreamTokenizer.TT_WORD) {
                                    throw new IOException("expected TT_WORD, got " + st.ttype);
                                }
                                // Digits are word characters, so the size arrives as a word. MAX
                                // takes the limit, and any other size that is not a number throws
                                // NumberFormatException.
                                int limit = st.sval.equalsIgnoreCase("MAX") ? m_nvarcharLimit : Integer.parseInt(st.sval);
                                if (st.nextToken() != TT_CLOSEPAREN) {
                                    throw new IOException("expected TT_CLOSEPAREN, got" + st.ttype);
                                }
                                if (limit > m_nvarcharLimit) {
                                    limit = m_nvarcharLimit;
                                }
                                // The '(' is consumed here and no inner block is opened. With a
                                // limit of 2000, "NVARCHAR(4000)" becomes "NVARCHAR(2000)", with
                                // the substitute name if one is set.
                                token += Character.toString(TT_OPENPAREN) + Integer.toString(limit) + Character.toString(TT_CLOSEPAREN);
                                tt = StreamTokenizer.TT_WORD;
                            }
                        }
                    } else if (token.equalsIgnoreCase("NTEXT")) {
                        if (null != m_ntext) {
                            token = m_ntext;
                        }
                    } else if (token.equalsIgnoreCase("DATETIME")) {
                        if (null != m_datetime) {
                            token = m_datetime;
                        }
                    } else if (null != m_dbOwner) {
                        // This is reached only when no keyword above matched. With owner "app",
                        // "dbo.users" becomes "app.users". With "" it becomes "users".
                        if (token.toUpperCase().startsWith("DBO.")) {
                            if (m_dbOwner.length() > 0) {
                                token = m_dbOwner + "." + token.substring(4);
                            } else {
                                token = token.substring(4);
                            }
                        }
                    }

                    converted.append(token);
                    break;

                case TT_QUOTE:
                    if (0 == (flags & PARSE_FIRST_TOKEN)) {
                        converted.append(' ');
                    }
                    converted.append('\'');
                    // The literal is copied as written up to its closing quote: a backslash is an
                    // ordinary character, and a doubled quote stands for one quote and stays doubled.
                    for (int c = in.read(); c >= 0; c = in.read()) {
                        if (c == TT_QUOTE) {
                            c = in.read();
                            if (c != TT_QUOTE) {
                                if (c >= 0) {
                                    in.unread(c);
                                }
                                break;
                            }
                            converted.append(TT_QUOTE);
                        }
                        converted.append((char) c);
                    }
                    converted.append('\'');
                    break;

                case TT_OPENPAREN:
                case TT_CLOSEPAREN:
                    break;
                case TT_DOT:
                    if (null != m_dbOwner) {
                        int l = converted.length();
                        if ((l > 4) && (converted.substring(l - 4, l).equalsIgnoreCase("dbo"))) {
                            converted.setLength(l - 3);
                            if (m_dbOwner.length() > 0) {
                                converted.append(m_dbOwner).append('.');
                            }
                        }
                    }
                    break;

                default:
                    // Operators and commas are copied without spaces, so "a = 1" becomes "a= 1".
                    converted.append((char) tt);
                    break;
            }

            if (tt == TT_OPENPAREN) {
                // The position before '(' is kept so that a prefix can be inserted there once the
                // inner block shows it is a subselect.
                final int start = converted.length();
                converted.append('(');
                final boolean is_subselect = parseBlock(st, in, converted);
                // Only a subselect between FROM and WHERE is wrapped: "FROM (SELECT ...)" becomes
                // "FROM <before>(SELECT ...)<after>". The suffix is used only when a prefix is
                // set.
                if (is_subselect && (PARSE_FROM == (flags & (PARSE_FROM | PARSE_WHERE)))) {
                    if (null != m_before_subselect) {
                        converted.insert(start, " " + m_before_subselect);
                        if (null != m_after_subselect) {
                            converted.append(m_after_subselect);
                        }
                    }
                }
            } else if (tt == TT_CLOSEPAREN) {
                // ')' ends this block and hands control back to the caller's loop.
                break;
            }

            // Any token, punctuation included, ends the first-token position. The held keywords
            // skip this line through continue.
            flags &= PARSE_NOT_FIRST;
        }

        flags = flushHeld(flags, converted);
        // A SELECT with neither FROM nor WHERE gets the substitute at the end of its block.
        if ((PARSE_SELECT == (flags & (PARSE_WHERE | PARSE_FROM | PARSE_SELECT))) && (null != m_missingFrom)) {
            converted.append(' ');
            converted.append(m_missingFrom);
        }
        // Only a block ended by ')' gets one appended. A block ended by end of input does not.
        if (st.ttype == TT_CLOSEPAREN) {
            converted.append(')');
        }

        // The caller uses this to tell a subselect apart from other parenthesised text.
        return (0 != (flags & PARSE_SELECT));
    }

    private static int flushHeld(int flags, final StringBuffer converted) {
        if (0 != (flags & PARSE_UNITS)) {
            converted.append("UNITS");
            flags &= PARSE_NOT_UNITS;
            flags &= PARSE_NOT_FIRST;
        }
        if (0 != (flags & PARSE_UNIQUE)) {
            converted.append("UNIQUE");
            flags &= PARSE_NOT_UNIQUE;
            flags &= PARSE_NOT_FIRST;
        }
        return flags;
    }

}
