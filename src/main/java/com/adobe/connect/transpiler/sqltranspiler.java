package com.adobe.connect.transpiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.TranscodingFunction;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.DeclareStatement;
import net.sf.jsqlparser.statement.IfElseStatement;
import net.sf.jsqlparser.statement.OutputClause;
import net.sf.jsqlparser.statement.SetStatement;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.Top;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DBConnection's transpile hook: the SQL Server SQL the DAL classes build goes in, PostgreSQL comes
 * out. JSqlParser reads the statement and its deparsers write it back; the overrides below render
 * what PostgreSQL spells differently, the way PostgresUtilityQueries renders the same constructs.
 * The ? markers keep their order (checked); a statement that cannot be translated is returned
 * unchanged and logged.
 */
public class sqltranspiler {
    private static final Logger logger = LogManager.getLogger(sqltranspiler.class);
    // JSqlParser parses on a thread it can time out; a shared pool, as its own per call is left running on a failure.
    private static final ExecutorService PARSER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sqltranspiler");
        t.setDaemon(true);
        return t;
    });

    // String literals, quoted names and comments: the text rules in prepare() skip them.
    private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|--[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern BRACKETED = Pattern.compile("\\[([^\\]]+)\\]");
    // LIMIT as a column name; PostgresUtilityQueries.escapeIdentifier quotes it so.
    private static final Pattern LIMIT_COLUMN = Pattern.compile("(?i)(?<![\\w\"@])LIMIT\\b(?!\\s+(?:\\d|\\?|ALL\\b)|\\s*\\()");
    // The code's seconds marker (getUnitsSecond), rendered as PostgresUtilityQueries.getUnitsSecond does.
    private static final Pattern UNITS_SECOND = Pattern.compile("(?i)\\s+UNITS\\s+SECOND\\b");
    // DECLARE @a AS type, @b AS type: JSqlParser reads the list only without AS.
    private static final Pattern VARIABLE_AS = Pattern.compile("(?i)(@\\w+)\\s+AS\\s+(?=\\w)");
    // SQL Server reads "< =" as "<="
    private static final Pattern SPLIT_OPERATOR = Pattern.compile("([<>!])\\s+([=>])");
    private static final Pattern QUERY_HINTS = Pattern.compile("(?i)\\bOPTION\\s*\\([^()]*\\)");
    // Table hints, WITH (NOLOCK, INDEX(...)) or old-style (nolock): PostgreSQL has none, as getWithHint renders them.
    private static final String HINT = "(?:NOLOCK|READUNCOMMITTED|READCOMMITTED|READPAST|ROWLOCK|UPDLOCK|HOLDLOCK|TABLOCKX?|PAGLOCK|NOWAIT|FORCESEEK|INDEX\\s*(?:\\([^()]*\\)|=\\s*\\w+))";
    private static final Pattern TABLE_HINTS = Pattern.compile("(?i)(?:\\bWITH\\s*)?\\(\\s*" + HINT + "(?:\\s*,?\\s*" + HINT + ")*\\s*\\)");
    private static final Pattern INSERT_OUTPUT = Pattern.compile("(?is)^(\\s*INSERT\\s.*?)\\bOUTPUT\\s+(.*?)\\s+((?:VALUES|SELECT)\\b.*)$");
    private static final Pattern PSEUDO_TABLE = Pattern.compile("(?i)\\b(INSERTED|DELETED)\\.");
    // IF ... BEGIN statement END ELSE BEGIN statement END: JSqlParser reads the branches without BEGIN/END.
    private static final Pattern IF_BLOCK = Pattern.compile("(?is)^\\s*IF\\b.*");
    private static final Pattern BLOCK_WORDS = Pattern.compile("(?i)\\bBEGIN\\b|\\bEND(?=\\s+ELSE\\b)|\\bEND\\s*;?\\s*$");
    // BLOCK_WORDS or a quoted part, which is kept as written.
    private static final Pattern BLOCK_WORDS_OR_QUOTED = Pattern.compile(BLOCK_WORDS.pattern() + "|" + QUOTED.pattern(), Pattern.DOTALL);
    private static final Pattern MARK = Pattern.compile("\\?\u0001(\\d+)\u0002");
    private static final Pattern LEADING_WITH = Pattern.compile("(?is)^\\s*WITH\\s+(RECURSIVE\\s+)?");
    // SQL Server ends a number or ? at a letter ("?WHERE", "8ORDER"); PostgreSQL wants a space.
    private static final Pattern GLUED = Pattern.compile("(\\?|(?<![\\w.@#$])\\d+(?:\\.\\d+)?(?![eE][-+]?\\d|[xX][0-9A-Fa-f]))(?=[A-Za-z_])");
    // DELETE FROM alias FROM table alias, ...: the form delete() reads is DELETE alias FROM.
    private static final Pattern DELETE_FROM_FROM = Pattern.compile("(?i)^(\\s*DELETE\\s+)FROM\\s+(\\w+\\s+FROM\\b)");
    // AS 'label': the label becomes a quoted name.
    private static final Pattern ALIAS_AS = Pattern.compile("(?i)\\bAS\\s*$");
    private static final Pattern JSON_APPEND = Pattern.compile("(?i)\\s*append\\s+(?:lax\\s+)?\\$\\.([\\w.]+)\\s*");

    /** SQL Server date part: PostgreSQL interval unit, multiplier, EXTRACT field, date_trunc field. */
    private static final Map<String, String[]> UNITS = new HashMap<>();
    /** CONVERT styles as to_char formats. */
    private static final Map<String, String> STYLES = new HashMap<>();
    /** SQL Server types PostgreSQL names otherwise (PostgresUtilityQueries.getDataType's list and more). */
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        for (String u : ("years,1,year,year:year,yy,yyyy|months,3,quarter,quarter:quarter,qq,q|months,1,month,month:month,mm,m"
                + "|days,1,doy,day:dayofyear,dy,y|days,1,day,day:day,dd,d|days,7,week,week:week,wk,ww|days,1,dow,day:weekday,dw,w"
                + "|hours,1,hour,hour:hour,hh|minutes,1,minute,minute:minute,mi,n|seconds,1,second,second:second,ss,s"
                + "|milliseconds,1,milliseconds,milliseconds:millisecond,ms").split("\\|")) {
            for (String name : u.split(":")[1].split(",")) {
                UNITS.put(name, u.split(":")[0].split(","));
            }
        }
        for (String s : ("1=MM/DD/YY|101=MM/DD/YYYY|2=YY.MM.DD|102=YYYY.MM.DD|3=DD/MM/YY|103=DD/MM/YYYY|4=DD.MM.YY|104=DD.MM.YYYY"
                + "|5=DD-MM-YY|105=DD-MM-YYYY|6=DD Mon YY|106=DD Mon YYYY|7=Mon DD, YY|107=Mon DD, YYYY|8=HH24:MI:SS|108=HH24:MI:SS"
                + "|24=HH24:MI:SS|10=MM-DD-YY|110=MM-DD-YYYY|11=YY/MM/DD|111=YYYY/MM/DD|12=YYMMDD|112=YYYYMMDD|114=HH24:MI:SS:MS"
                + "|20=YYYY-MM-DD HH24:MI:SS|120=YYYY-MM-DD HH24:MI:SS|21=YYYY-MM-DD HH24:MI:SS.MS|121=YYYY-MM-DD HH24:MI:SS.MS"
                + "|23=YYYY-MM-DD|126=YYYY-MM-DD\"T\"HH24:MI:SS.MS|127=YYYY-MM-DD\"T\"HH24:MI:SS.MS").split("\\|")) {
            STYLES.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        for (String t : ("BIT=BOOLEAN|NVARCHAR=VARCHAR|NCHAR=CHAR|NTEXT=TEXT|DATETIME=TIMESTAMP|DATETIME2=TIMESTAMP|SMALLDATETIME=TIMESTAMP"
                + "|DATETIMEOFFSET=TIMESTAMPTZ|TINYINT=SMALLINT|UNIQUEIDENTIFIER=UUID|VARBINARY=BYTEA|IMAGE=BYTEA").split("\\|")) {
            TYPES.put(t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
        }
    }

    /** Declared @variables and the _v column each is read from. */
    private final Map<String, String> variables = new HashMap<>();
    private final StringBuilder builder = new StringBuilder();
    private final Set<Expression> timestamps = Collections.newSetFromMap(new IdentityHashMap<>());
    // ORDER BY names of output columns, written as they are.
    private final Set<Expression> labels = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Expr expr = new Expr();
    private final Sel sel = new Sel();
    private final StatementDeParser deparser = new StatementDeParser(expr, sel, builder);
    private int params;

    /**
     * Static and exception-free, as DBConnection calls it: any target but PostgreSQL, a JDBC call
     * escape and anything that fails to translate come back as given.
     */
    public static String transpile(String sourceSQL, String targetDialect) {
        if (sourceSQL == null || sourceSQL.isBlank() || targetDialect == null || !targetDialect.toLowerCase().startsWith("postgres")
                || sourceSQL.trim().startsWith("{")) {
            return sourceSQL;
        }
        try {
            return new sqltranspiler().translate(sourceSQL);
        } catch (Exception | StackOverflowError e) {
            String reason = String.valueOf(e.getMessage()).replaceAll("\\s+", " ");
            logger.warn("SQL not transpiled to " + targetDialect + ", passed on unchanged (" + reason.substring(0, Math.min(reason.length(), 160)) + "): " + sourceSQL);
            return sourceSQL;
        }
    }

    private String translate(String sql) throws Exception {
        String text = prepare(sql);
        String returning = null;
        if (IF_BLOCK.matcher(text).matches()) {
            text = BLOCK_WORDS_OR_QUOTED.matcher(text)
                    .replaceAll(m -> QUOTED.matcher(m.group()).matches() ? Matcher.quoteReplacement(m.group()) : "");
        }
        Matcher output = INSERT_OUTPUT.matcher(text);
        if (output.matches()) {
            text = output.group(1) + output.group(3);
            returning = output.group(2);
        }
        List<Statement> statements = new ArrayList<>(CCJSqlParserUtil.parseStatements(text, PARSER, p -> p.withSquareBracketQuotation(true)));
        String declared = declarations(statements);
        if (declared != null && statements.size() != 1) {
            throw new UnsupportedOperationException("variables used by more than one statement");
        }
        StringBuilder out = new StringBuilder();
        for (Statement statement : statements) {
            out.append(out.length() > 0 ? "; " : "").append(statement(statement));
        }
        String result = out.toString();
        if (returning != null) {
            result += " RETURNING " + PSEUDO_TABLE.matcher(returning).replaceAll("");
        }
        if (declared != null) {
            Matcher with = LEADING_WITH.matcher(result);
            result = with.find() ? with.replaceFirst("WITH " + (with.group(1) == null ? "" : "RECURSIVE ") + Matcher.quoteReplacement(declared) + ", ")
                    : "WITH " + declared + " " + result;
        }
        Matcher marks = MARK.matcher(result);
        int seen = 0;
        while (marks.find()) {
            if (Integer.parseInt(marks.group(1)) != ++seen) {
                throw new IllegalStateException("parameter order would change");
            }
        }
        if (seen != params) {
            throw new IllegalStateException("parameter count would change");
        }
        return MARK.matcher(result).replaceAll("?");
    }

    /**
     * Text rules outside literals and quoted names ([names], LIMIT as a column, OPTION and table
     * hints, "< =", UNITS SECOND, DECLARE ... AS, "?WHERE", DELETE FROM a FROM, AS 'label'); numbers the ? markers ?1, ?2, ... for the check.
     */
    private String prepare(String sql) {
        StringBuilder b = new StringBuilder();
        Matcher quoted = QUOTED.matcher(sql);
        int last = 0;
        while (true) {
            boolean found = quoted.find();
            String code = sql.substring(last, found ? quoted.start() : sql.length());
            code = BRACKETED.matcher(code).replaceAll(m -> m.group(1).matches("\\w+") ? m.group(1) : "\"" + m.group(1) + "\"");
            code = QUERY_HINTS.matcher(LIMIT_COLUMN.matcher(code).replaceAll("\"LIMIT\"")).replaceAll("");
            code = SPLIT_OPERATOR.matcher(TABLE_HINTS.matcher(code).replaceAll(" ")).replaceAll("$1$2");
            code = VARIABLE_AS.matcher(UNITS_SECOND.matcher(code).replaceAll(" * INTERVAL '1 second'")).replaceAll("$1 ");
            code = DELETE_FROM_FROM.matcher(GLUED.matcher(code).replaceAll("$1 ")).replaceAll("$1$2");
            for (int q = code.indexOf('?'); q >= 0; q = code.indexOf('?', q + 1)) {
                code = code.substring(0, q + 1) + (++params) + code.substring(q + 1);
            }
            b.append(code);
            if (!found) {
                return b.toString();
            }
            String q = quoted.group();
            b.append(q.startsWith("'") && ALIAS_AS.matcher(code).find() ? "\"" + q.substring(1, q.length() - 1).replace("''", "'") + "\"" : q);
            last = quoted.end();
        }
    }

    /**
     * Takes the DECLARE @x and SET @x = ... statements out; their values become the columns of a
     * _v query the remaining statement reads them from. Returns that query, or null.
     */
    private String declarations(List<Statement> statements) {
        Map<String, String> types = new LinkedHashMap<>();
        Map<String, Expression> values = new LinkedHashMap<>();
        for (Statement statement : new ArrayList<>(statements)) {
            if (statement instanceof DeclareStatement) {
                for (DeclareStatement.TypeDefExpr t : ((DeclareStatement) statement).getTypeDefExprList()) {
                    String name = t.getUserVariable().getName().replace("@", "").toLowerCase();
                    types.put(name, type(t.getColDataType()));
                    if (t.getDefaultExpr() != null) {
                        values.put(name, t.getDefaultExpr());
                    }
                }
            } else if (statement instanceof SetStatement && String.valueOf(((SetStatement) statement).getName()).startsWith("@")) {
                String name = String.valueOf(((SetStatement) statement).getName()).substring(1).toLowerCase();
                if (values.put(name, ((SetStatement) statement).getExpressions().get(0)) != null) {
                    throw new UnsupportedOperationException("variable set twice: " + name);
                }
            } else {
                continue;
            }
            statements.remove(statement);
        }
        if (types.isEmpty()) {
            return null;
        }
        types.keySet().forEach(name -> values.putIfAbsent(name, null));
        StringBuilder v = new StringBuilder("_v AS (SELECT ");
        for (Map.Entry<String, Expression> e : values.entrySet()) {
            v.append(v.length() > 14 ? ", " : "").append("CAST(").append(e.getValue() == null ? "NULL" : render(e.getValue()))
                    .append(" AS ").append(types.get(e.getKey())).append(") AS v_").append(e.getKey());
            variables.put(e.getKey(), "v_" + e.getKey());
        }
        return v.append(")").toString();
    }

    private String statement(Statement statement) throws Exception {
        String returning = "";
        List<WithItem<?>> with = null;
        if (statement instanceof IfElseStatement) {
            return ifElse((IfElseStatement) statement);
        } else if (statement instanceof Execute) {
            // As DBUtilityQueries.getSqlForCommand calls a procedure on PostgreSQL.
            Execute exec = (Execute) statement;
            return "{call " + exec.getName() + "(" + (exec.getExprList() == null ? "" : render(exec.getExprList())) + ")}";
        } else if (statement instanceof Update) {
            Update update = (Update) statement;
            returning = returning(update.getOutputClause(), "DELETED.");
            update.setOutputClause(null);
            update(update);
            with = update.getWithItemsList();
            update.setWithItemsList(null);
        } else if (statement instanceof Delete) {
            Delete delete = (Delete) statement;
            returning = returning(delete.getOutputClause(), "INSERTED.");
            delete.setOutputClause(null);
            delete(delete);
            with = delete.getWithItemsList();
            delete.setWithItemsList(null);
        } else if (statement instanceof Insert) {
            with = ((Insert) statement).getWithItemsList();
            ((Insert) statement).setWithItemsList(null);
        } else if (statement instanceof Select) {
            recursive(((Select) statement).getWithItemsList());
        }
        builder.setLength(0);
        if (with != null && !with.isEmpty()) {
            // The DML deparsers print their WITH queries untranslated, so they are printed here.
            recursive(with);
            builder.append("WITH ");
            for (WithItem<?> item : with) {
                sel.visit(item, null);
                builder.append(", ");
            }
            builder.setLength(builder.length() - 2);
            builder.append(' ');
        }
        statement.accept(deparser, null);
        return builder + returning;
    }

    private static String returning(OutputClause output, String unavailable) {
        if (output == null) {
            return "";
        }
        String items = output.getSelectItemList().toString().replaceAll("^\\[|\\]$", "");
        if (output.getTableVariable() != null || output.getOutputTable() != null || items.toUpperCase().contains(unavailable)) {
            throw new UnsupportedOperationException("OUTPUT " + items);
        }
        return " RETURNING " + PSEUDO_TABLE.matcher(items).replaceAll("");
    }

    /** SQL Server lets a WITH query name itself without RECURSIVE; PostgreSQL needs the word. */
    private static void recursive(List<WithItem<?>> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        boolean any = false;
        for (WithItem<?> item : items) {
            any |= Pattern.compile("(?i)\\b(FROM|JOIN)\\s+" + Pattern.quote(item.getAliasName()) + "\\b")
                    .matcher(item.getParenthesedStatement().toString()).find();
            item.setRecursive(false);
        }
        items.get(0).setRecursive(any);
    }

    /** UPDATE alias SET ... FROM table alias JOIN ...: PostgreSQL names the target once, before SET. */
    private void update(Update update) {
        for (UpdateSet set : update.getUpdateSets()) {
            set.getColumns().forEach(c -> c.setTable(null));
        }
        if (update.getFromItem() == null) {
            return;
        }
        List<Join> joins = update.getJoins() == null ? new ArrayList<>() : new ArrayList<>(update.getJoins());
        String target = update.getTable().getName();
        Expression on = null;
        if (names(update.getFromItem(), target)) {
            update.setTable((Table) update.getFromItem());
            Join first = joins.isEmpty() ? null : joins.remove(0);
            update.setFromItem(first == null ? null : inner(first).getRightItem());
            on = first == null ? null : on(first);
        } else {
            for (Join join : joins) {
                if (names(join.getRightItem(), target)) {
                    update.setTable((Table) inner(join).getRightItem());
                    joins.remove(join);
                    on = on(join);
                    break;
                }
            }
        }
        update.setJoins(joins.isEmpty() ? null : joins);
        update.setWhere(and(on, update.getWhere()));
    }

    /** DELETE alias FROM table alias JOIN other ON ...: PostgreSQL writes DELETE FROM table alias USING other WHERE .... */
    private void delete(Delete delete) {
        String target = delete.getTables() == null || delete.getTables().isEmpty() ? null : delete.getTables().get(0).getName();
        if (delete.getJoins() != null && !delete.getJoins().isEmpty()) {
            List<Table> using = new ArrayList<>();
            Expression on = null;
            using.add(delete.getTable());
            for (Join join : delete.getJoins()) {
                if (!(inner(join).getRightItem() instanceof Table)) {
                    throw new UnsupportedOperationException("DELETE joined to a subquery");
                }
                using.add((Table) join.getRightItem());
                on = and(on, on(join));
            }
            Table table = using.stream().filter(t -> target == null || names(t, target)).findFirst().orElseThrow();
            using.remove(table);
            delete.setTable(table);
            delete.setUsingList(using);
            delete.setJoins(null);
            delete.setWhere(and(on, delete.getWhere()));
        }
        delete.setTables(null);
        delete.setHasFrom(true);
    }

    private static Join inner(Join join) {
        if (join.isLeft() || join.isRight() || join.isFull() || join.isOuter() || join.isApply() || join.isNatural()) {
            throw new UnsupportedOperationException("outer join to the target of UPDATE/DELETE");
        }
        return join;
    }

    private static Expression on(Join join) {
        return join.getOnExpressions().isEmpty() ? null : join.getOnExpression();
    }

    private static boolean names(FromItem item, String name) {
        return item instanceof Table && (item.getAlias() != null ? item.getAlias().getName() : ((Table) item).getName()).equalsIgnoreCase(name);
    }

    private static Expression and(Expression a, Expression b) {
        return a == null ? b : b == null ? a : new AndExpression(new ParenthesedExpressionList<>(a), new ParenthesedExpressionList<>(b));
    }

    /**
     * IF [NOT] EXISTS (...) statement [ELSE statement], each a single INSERT, UPDATE or DELETE: one
     * statement whose branches run under the test, read once from _if. With an ELSE, their rows go
     * into the view if_branch_rows (schema.sql), which keeps none, so JDBC gets the count of the
     * branch that ran, as on SQL Server.
     */
    private String ifElse(IfElseStatement s) throws Exception {
        String test = "WITH _if AS (SELECT " + render(s.getCondition()) + " AS ok)";
        String then = statement(guard(s.getIfStatement(), "(SELECT ok FROM _if)"));
        if (s.getElseStatement() == null) {
            return test + " " + then;
        }
        return test + ", _then AS (" + then + " RETURNING 1), _else AS (" + statement(guard(s.getElseStatement(), "NOT (SELECT ok FROM _if)"))
                + " RETURNING 1) INSERT INTO if_branch_rows SELECT 1 FROM _then UNION ALL SELECT 1 FROM _else";
    }

    private static Statement guard(Statement s, String test) throws Exception {
        if (s instanceof Block && ((Block) s).getStatements().size() == 1) {
            s = ((Block) s).getStatements().get(0);
        }
        Expression guard = CCJSqlParserUtil.parseCondExpression(test);
        if (s instanceof Update) {
            ((Update) s).setWhere(and(guard, ((Update) s).getWhere()));
        } else if (s instanceof Delete) {
            ((Delete) s).setWhere(and(guard, ((Delete) s).getWhere()));
        } else if (s instanceof Insert && ((Insert) s).getSelect() instanceof PlainSelect) {
            PlainSelect select = (PlainSelect) ((Insert) s).getSelect();
            select.setWhere(and(guard, select.getWhere()));
        } else if (s instanceof Insert && ((Insert) s).getValues() != null && ((Insert) s).getValues().getExpressions().size() > 0) {
            ExpressionList<?> row = ((Insert) s).getValues().getExpressions();
            if (row.get(0) instanceof ExpressionList) {
                if (row.size() > 1) {
                    throw new UnsupportedOperationException("INSERT of several rows under IF");
                }
                row = (ExpressionList<?>) row.get(0);
            }
            PlainSelect select = new PlainSelect();
            select.addSelectItems(row.toArray(new Expression[0]));
            select.setFromItem(new Table("_if"));
            select.setWhere(guard);
            ((Insert) s).setSelect(select);
        } else {
            throw new UnsupportedOperationException("IF branch " + s);
        }
        return s;
    }

    /** Renders an expression through the translating deparser, leaving the shared builder as it was. */
    private String render(Expression e) {
        int mark = builder.length();
        e.accept(expr, null);
        String r = builder.substring(mark);
        builder.setLength(mark);
        return r;
    }

    private static String type(ColDataType t) {
        Matcher m = Pattern.compile("(?s)\\s*([\\w ]*?)\\s*(?:\\((.*)\\))?\\s*").matcher(t.getDataType()
                + (t.getArgumentsStringList() == null || t.getArgumentsStringList().isEmpty() ? "" : "(" + String.join(", ", t.getArgumentsStringList()) + ")"));
        m.matches();
        String name = m.group(1).toUpperCase(), args = m.group(2);
        if ("MAX".equalsIgnoreCase(args) && name.matches("N?VARCHAR|VARBINARY")) {
            return name.equals("VARBINARY") ? "BYTEA" : "TEXT";
        }
        String mapped = TYPES.getOrDefault(name, m.group(1));
        return mapped + (args == null || mapped.equals("BYTEA") ? "" : "(" + args + ")");
    }

    private static String[] unit(Expression e) {
        String[] u = UNITS.get(e.toString().replace("'", "").toLowerCase());
        if (u == null) {
            throw new UnsupportedOperationException("date part " + e);
        }
        return u;
    }

    /** A date argument: ? and literals typed as TIMESTAMP, a number n as day n after 1900-01-01. */
    private String date(Expression e) {
        if (e instanceof LongValue) {
            return "(TIMESTAMP '1900-01-01' + INTERVAL '" + ((LongValue) e).getValue() + " days')";
        }
        return e instanceof JdbcParameter || e instanceof StringValue ? "CAST(" + render(e) + " AS TIMESTAMP)" : render(e);
    }

    private String timestamp(Expression e) {
        return e instanceof LongValue ? date(e) : "CAST(" + render(e) + " AS TIMESTAMP)";
    }

    private static boolean isNow(Expression e) {
        return e instanceof TimeKeyExpression || e instanceof Function && ((Function) e).getName().toUpperCase().matches("GET(UTC)?DATE|SYS(UTC)?DATETIME");
    }

    /** The current time, DATEADD, or such a date plus or minus days. */
    private static boolean isDate(Expression e) {
        if (e instanceof Addition || e instanceof Subtraction) {
            return isDate(((BinaryExpression) e).getLeftExpression()) && isNumber(((BinaryExpression) e).getRightExpression());
        }
        return isNow(e) || e instanceof Function && "DATEADD".equalsIgnoreCase(((Function) e).getName());
    }

    /** Numbers, ? markers and arithmetic of them. */
    private static boolean isNumber(Expression e) {
        if (e instanceof SignedExpression) {
            return isNumber(((SignedExpression) e).getExpression());
        } else if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
            return isNumber(((ParenthesedExpressionList<?>) e).get(0));
        } else if (e instanceof Addition || e instanceof Subtraction || e instanceof Multiplication || e instanceof Division) {
            return isNumber(((BinaryExpression) e).getLeftExpression()) && isNumber(((BinaryExpression) e).getRightExpression());
        }
        return e instanceof LongValue || e instanceof DoubleValue || e instanceof JdbcParameter;
    }

    /** SQL Server's + joins strings when either side is a string. */
    private static boolean isString(Expression e) {
        if (e instanceof StringValue || e instanceof Concat) {
            return true;
        } else if (e instanceof Addition) {
            return isString(((Addition) e).getLeftExpression()) || isString(((Addition) e).getRightExpression());
        } else if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
            return isString(((ParenthesedExpressionList<?>) e).get(0));
        } else if (e instanceof CastExpression) {
            return ((CastExpression) e).getColDataType().getDataType().toUpperCase().matches(".*(CHAR|TEXT).*");
        } else if (e instanceof TranscodingFunction) {
            return ((TranscodingFunction) e).getColDataType().getDataType().toUpperCase().matches(".*(CHAR|TEXT).*");
        } else if (e instanceof CaseExpression) {
            CaseExpression c = (CaseExpression) e;
            return (c.getElseExpression() != null && isString(c.getElseExpression()))
                    || c.getWhenClauses().stream().map(WhenClause::getThenExpression).anyMatch(sqltranspiler::isString);
        } else if (e instanceof Function) {
            String name = ((Function) e).getName().toUpperCase();
            return name.matches("CONCAT|LEFT|RIGHT|SUBSTRING|REPLACE|LOWER|UPPER|LTRIM|RTRIM|TRIM|REPLICATE|STR")
                    || (name.matches("ISNULL|COALESCE") && ((Function) e).getParameters().stream().anyMatch(sqltranspiler::isString));
        }
        return false;
    }

    private class Expr extends ExpressionDeParser {
        @Override
        public <S> StringBuilder visit(Function f, S context) {
            String r = function(f.getName().toUpperCase(), f.getParameters() == null ? new ExpressionList<>() : f.getParameters());
            return r == null ? super.visit(f, context) : builder.append(r);
        }

        private String function(String name, ExpressionList<?> a) {
            switch (name) {
                case "ISNULL":
                case "COALESCE":
                    return coalesce(a);
                case "GETDATE":
                case "SYSDATETIME":
                    return "LOCALTIMESTAMP";
                case "GETUTCDATE":
                case "SYSUTCDATETIME":
                    return "(now() at time zone 'utc')";
                case "NEWID":
                    return "gen_random_uuid()";
                case "SCOPE_IDENTITY":
                    return "lastval()";
                case "LEN":
                    return "LENGTH(RTRIM(" + render(a.get(0)) + "))";
                case "DATALENGTH":
                    return "OCTET_LENGTH(" + render(a.get(0)) + ")";
                case "REPLICATE":
                    return "REPEAT(" + render(a.get(0)) + ", " + render(a.get(1)) + ")";
                case "SPACE":
                    return "REPEAT(' ', " + render(a.get(0)) + ")";
                case "CHARINDEX":
                    if (a.size() > 2) {
                        throw new UnsupportedOperationException("CHARINDEX with a start");
                    }
                    return "POSITION(" + render(a.get(0)) + " IN " + render(a.get(1)) + ")";
                case "JSON_VALUE":
                    return "(jsonb_path_query_first(CAST(" + render(a.get(0)) + " AS JSONB), " + render(a.get(1)) + ") #>> '{}')";
                case "JSON_QUERY":
                    return "CAST(" + json(a) + " AS TEXT)";
                case "JSON_MODIFY":
                    // 'append $.a.b' with a JSON_QUERY value: the array at a.b (made if missing) gets the value as its last element.
                    Matcher path = JSON_APPEND.matcher(a.get(1) instanceof StringValue ? ((StringValue) a.get(1)).getValue() : "");
                    if (!path.matches() || !(a.get(2) instanceof Function && "JSON_QUERY".equalsIgnoreCase(((Function) a.get(2)).getName()))) {
                        throw new UnsupportedOperationException("JSON_MODIFY " + a);
                    }
                    String doc = "CAST(" + render(a.get(0)) + " AS JSONB)", key = "'{" + path.group(1).replace('.', ',') + "}'";
                    return "CAST(jsonb_set(" + doc + ", " + key + ", COALESCE(" + doc + " #> " + key + ", '[]') || jsonb_build_array("
                            + json(((Function) a.get(2)).getParameters()) + ")) AS TEXT)";
                case "ISNUMERIC":
                    return "(CASE WHEN CAST(" + render(a.get(0)) + " AS TEXT) ~ '^\\s*[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?\\s*$' THEN 1 ELSE 0 END)";
                case "IIF":
                    return "CASE WHEN " + render(a.get(0)) + " THEN " + render(a.get(1)) + " ELSE " + render(a.get(2)) + " END";
                case "ROUND":
                    return a.size() < 2 ? null : (a.size() > 2 && !"0".equals(a.get(2).toString()) ? "TRUNC" : "ROUND")
                            + "(CAST(" + render(a.get(0)) + " AS NUMERIC), " + render(a.get(1)) + ")";
                case "YEAR":
                case "MONTH":
                case "DAY":
                    return datePart(UNITS.get(name.toLowerCase()), a.get(0));
                case "DATEPART":
                    return datePart(unit(a.get(0)), a.get(1));
                case "DATEADD":
                    String[] u = unit(a.get(0));
                    return "((" + render(a.get(1)) + ") * INTERVAL '" + u[1] + " " + u[0] + "' + " + date(a.get(2)) + ")";
                case "DATEDIFF":
                case "DATEDIFF_BIG":
                    return dateDiff(unit(a.get(0)), a.get(1), a.get(2));
                default:
                    return null;
            }
        }

        /**
         * SQL Server converts COALESCE(varchar, -1) by type precedence; PostgreSQL refuses to mix the types. A whole
         * number next to an argument of a type of its own goes as an untyped literal, which PostgreSQL reads as that type.
         */
        private String coalesce(ExpressionList<?> a) {
            boolean typed = a.stream().anyMatch(e -> !isNumber(e) && !(e instanceof StringValue) && !(e instanceof NullValue));
            return a.stream().map(e -> typed && (e instanceof LongValue || e instanceof SignedExpression && ((SignedExpression) e).getExpression() instanceof LongValue)
                    ? "'" + e.toString().replace(" ", "") + "'" : render(e)).collect(Collectors.joining(", ", "COALESCE(", ")"));
        }

        private String json(ExpressionList<?> a) {
            return a.size() > 1 ? "jsonb_path_query_first(CAST(" + render(a.get(0)) + " AS JSONB), " + render(a.get(1)) + ")" : "CAST(" + render(a.get(0)) + " AS JSONB)";
        }

        /** EXTRACT, as PostgresUtilityQueries.getDatepart, as a whole number; weekday counts from Sunday = 1, weeks start on Sunday with 1 January in week 1. */
        private String datePart(String[] u, Expression e) {
            if (u[2].equals("week")) {
                return "(SELECT CAST(FLOOR((EXTRACT(doy FROM _d.a) + EXTRACT(dow FROM date_trunc('year', _d.a)) - 1) / 7) + 1 AS INT) FROM (SELECT " + date(e) + " AS a) _d)";
            }
            String r = "CAST(FLOOR(EXTRACT(" + u[2] + " FROM " + date(e) + ")) AS INT)";
            return u[2].equals("dow") ? "(" + r + " + 1)" : u[2].equals("milliseconds") ? "(" + r + " % 1000)" : r;
        }

        /** Counts unit boundaries crossed from a to b, as SQL Server does; a and b are read once, in order. */
        private String dateDiff(String[] u, Expression a, Expression b) {
            String f;
            if (u[3].matches("year|quarter|month")) {
                int k = u[3].equals("year") ? 0 : u[3].equals("quarter") ? 4 : 12;
                f = "(EXTRACT(YEAR FROM _d.b) - EXTRACT(YEAR FROM _d.a)) * " + k + " + EXTRACT(" + u[3] + " FROM _d.b) - EXTRACT(" + u[3] + " FROM _d.a)";
            } else {
                String shift = u[3].equals("week") ? " + INTERVAL '1 day'" : "";
                double seconds = u[3].equals("week") ? 604800 : u[3].equals("day") ? 86400 : u[3].equals("hour") ? 3600 : u[3].equals("minute") ? 60 : u[3].equals("second") ? 1 : 0.001;
                f = "EXTRACT(EPOCH FROM date_trunc('" + u[3] + "', _d.b" + shift + ") - date_trunc('" + u[3] + "', _d.a" + shift + ")) / " + seconds;
            }
            return "(SELECT CAST(" + f + " AS BIGINT) FROM (SELECT " + timestamp(a) + " AS a, " + timestamp(b) + " AS b) _d)";
        }

        /** CONVERT(type, x[, style]), as PostgresUtilityQueries.getConvert: to_char for a styled string, else CAST. */
        @Override
        public <S> StringBuilder visit(TranscodingFunction t, S context) {
            if (t.isTranscodeStyle()) {
                return super.visit(t, context);
            }
            String type = type(t.getColDataType());
            String format = t.getTranscodingName() == null ? null : STYLES.get(t.getTranscodingName().trim());
            if (format != null && type.toUpperCase().contains("CHAR")) {
                String s = "to_char(" + date(t.getExpression()) + ", '" + format + "')";
                return builder.append(type.contains("(") ? "CAST(" + s + " AS " + type + ")" : s);
            } else if (format != null && type.toUpperCase().matches("TIMESTAMP|DATE")) {
                return builder.append("CAST(to_timestamp(" + render(t.getExpression()) + ", '" + format + "') AS " + type + ")");
            }
            return builder.append(cast(t.getExpression(), type));
        }

        /**
         * CAST as SQL Server means it: a column read as DATETIME may hold a time of day alone (day
         * 1900-01-01 then), and a difference of two datetimes read as a number counts days.
         */
        private String cast(Expression e, String type) {
            if (type.equals("TIMESTAMP") && e instanceof Column) {
                String text = "CAST(" + render(e) + " AS TEXT)";
                return "(CASE WHEN " + text + " ~ '^\\s*[0-9]{1,2}:' THEN TIMESTAMP '1900-01-01' + CAST(" + text + " AS TIME) ELSE CAST(" + render(e) + " AS TIMESTAMP) END)";
            } else if (e instanceof Subtraction && type.matches("FLOAT|REAL|DECIMAL.*|NUMERIC.*|INT|BIGINT") && Arrays.asList(((Subtraction) e).getLeftExpression(),
                    ((Subtraction) e).getRightExpression()).stream().anyMatch(sqltranspiler::isNow)) {
                return "CAST(EXTRACT(EPOCH FROM " + render(e) + ") / 86400 AS " + type + ")";
            }
            return "CAST(" + render(e) + " AS " + type + ")";
        }

        @Override
        public <S> StringBuilder visit(CastExpression c, S context) {
            String type = type(c.getColDataType());
            return builder.append(c.isUseCastKeyword() ? cast(c.getLeftExpression(), type) : render(c.getLeftExpression()) + "::" + type);
        }

        /**
         * CASE ... THEN tr.attempts ELSE '' END: SQL Server reads the '' as the other branches' type (0 next to a
         * number), PostgreSQL as text of it, which a number refuses; schema.sql's empty_string_as takes the type.
         */
        @Override
        public <S> StringBuilder visit(CaseExpression c, S context) {
            List<Expression> arms = new ArrayList<>();
            c.getWhenClauses().forEach(w -> arms.add(w.getThenExpression()));
            arms.add(c.getElseExpression());
            Expression typed = arms.stream().filter(e -> e != null && !isEmpty(e) && !(e instanceof NullValue) && !e.toString().contains("?")).findFirst().orElse(null);
            if (typed != null && arms.stream().noneMatch(e -> e != null && !isEmpty(e) && isString(e))) {
                Function as = new Function();
                as.setName("empty_string_as");
                as.setParameters(new ExpressionList<>(typed));
                c.getWhenClauses().stream().filter(w -> isEmpty(w.getThenExpression())).forEach(w -> w.setThenExpression(as));
                if (isEmpty(c.getElseExpression()))
                    c.setElseExpression(as);
            }
            return super.visit(c, context);
        }

        private boolean isEmpty(Expression e) {
            return e instanceof StringValue && ((StringValue) e).getValue().isEmpty();
        }

        @Override
        public <S> StringBuilder visit(Addition a, S context) {
            if (isDate(a.getLeftExpression()) && isNumber(a.getRightExpression())) {
                return builder.append(render(a.getLeftExpression())).append(" + (").append(render(a.getRightExpression())).append(") * INTERVAL '1 day'");
            }
            return isString(a) ? builder.append(concat(a)) : super.visit(a, context);
        }

        /** A date minus a number of days, as SQL Server reads GETUTCDATE() - 1. */
        @Override
        public <S> StringBuilder visit(Subtraction s, S context) {
            if (isDate(s.getLeftExpression()) && isNumber(s.getRightExpression())) {
                return builder.append(render(s.getLeftExpression())).append(" - (").append(render(s.getRightExpression())).append(") * INTERVAL '1 day'");
            }
            return super.visit(s, context);
        }

        /** a || b + c: SQL Server reads || and + at one level, left to right, so the + joins strings too. */
        @Override
        public <S> StringBuilder visit(Concat c, S context) {
            return builder.append(render(c.getLeftExpression())).append(" || ").append(concat(c.getRightExpression()));
        }

        /** A + chain joining strings, as one || chain. */
        private String concat(Expression e) {
            return e instanceof Addition ? concat(((Addition) e).getLeftExpression()) + " || " + concat(((Addition) e).getRightExpression()) : render(e);
        }

        /** The code means UTC by CURRENT_TIMESTAMP: SQLServerUtilityQueries.convert makes it GETUTCDATE(). */
        @Override
        public <S> StringBuilder visit(TimeKeyExpression t, S context) {
            return t.getStringValue().equalsIgnoreCase("CURRENT_TIMESTAMP") ? builder.append("(now() at time zone 'utc')") : super.visit(t, context);
        }

        @Override
        public <S> StringBuilder visit(JdbcParameter p, S context) {
            String mark = "?\u0001" + p.getIndex() + "\u0002";
            return builder.append(timestamps.contains(p) ? "CAST(" + mark + " AS TIMESTAMP)" : mark);
        }

        @Override
        public <S> StringBuilder visit(UserVariable v, S context) {
            String column = variables.get(v.getName().replace("@", "").toLowerCase());
            if (v.isDoubleAdd() && "IDENTITY".equalsIgnoreCase(v.getName())) {
                return builder.append("lastval()");
            } else if (column == null) {
                throw new UnsupportedOperationException("variable " + v);
            }
            return builder.append("(SELECT ").append(column).append(" FROM _v)");
        }

        /**
         * A name that the derived tables of the FROM do not give, next to their principal_id: the principal's acl
         * field of that name, as Filter names it (filter-first-name gives FIRST_NAME = ?).
         */
        @Override
        public <S> StringBuilder visit(Column c, S context) {
            if (sel.principal == null || c.getTable() != null && c.getTable().getName() != null || sel.given.contains(c.getColumnName().toLowerCase()) || labels.contains(c)) {
                return super.visit(c, context);
            }
            return builder.append("(SELECT af.value FROM pps_acl_fields af, pps_field_names n WHERE af.acl_id = ").append(sel.principal)
                    .append(" AND af.field_id = n.field_id AND n.xml_name = '").append(c.getColumnName().toLowerCase().replace('_', '-')).append("')");
        }
    }

    /** The names a derived table gives (through SELECT * of derived tables too), or null for anything else. */
    private static Set<String> names(FromItem item) {
        if (!(item instanceof ParenthesedSelect) || !(((ParenthesedSelect) item).getSelect() instanceof PlainSelect)) {
            return null;
        }
        PlainSelect select = (PlainSelect) ((ParenthesedSelect) item).getSelect();
        Set<String> names = new HashSet<>();
        for (SelectItem<?> i : select.getSelectItems()) {
            if (i.getExpression() instanceof AllColumns && !(i.getExpression() instanceof AllTableColumns)) {
                for (FromItem from : from(select)) {
                    Set<String> inner = names(from);
                    if (inner == null) {
                        return null;
                    }
                    names.addAll(inner);
                }
            } else if (i.getAlias() != null || i.getExpression() instanceof Column) {
                names.add((i.getAlias() != null ? i.getAlias().getName() : ((Column) i.getExpression()).getColumnName()).toLowerCase());
            } else {
                return null;
            }
        }
        return names;
    }

    private static List<FromItem> from(PlainSelect select) {
        List<FromItem> items = new ArrayList<>(Collections.singletonList(select.getFromItem()));
        if (select.getJoins() != null) {
            select.getJoins().forEach(j -> items.add(j.getRightItem()));
        }
        return items;
    }

    private class Sel extends SelectDeParser {
        /** SELECT ? ... UNION ALL SELECT DATEADD(...): PostgreSQL types the ? by the first branch alone, so it is cast to a timestamp. */
        @Override
        public <S> StringBuilder visit(SetOperationList list, S context) {
            List<Select> selects = list.getSelects();
            if (selects.get(0) instanceof PlainSelect) {
                List<SelectItem<?>> first = ((PlainSelect) selects.get(0)).getSelectItems();
                for (int i = 0; i < first.size(); i++) {
                    int n = i;
                    if (first.get(i).getExpression() instanceof JdbcParameter && selects.stream().anyMatch(s -> s instanceof PlainSelect
                            && ((PlainSelect) s).getSelectItems().size() > n && ((PlainSelect) s).getSelectItem(n).getExpression() instanceof Function
                            && "DATEADD".equalsIgnoreCase(((Function) ((PlainSelect) s).getSelectItem(n).getExpression()).getName()))) {
                        timestamps.add(first.get(i).getExpression());
                    }
                }
            }
            return super.visit(list, context);
        }

        /** The names the derived tables of the SELECT being written give, and their principal_id column (Expr reads them). */
        private Set<String> given;
        private String principal;

        /** TOP n becomes LIMIT n, as PostgresUtilityQueries.wrapWithRowLimit. */
        @Override
        public <S> StringBuilder visit(PlainSelect select, S context) {
            Set<String> outerGiven = given;
            String outerPrincipal = principal;
            given = new HashSet<>();
            principal = null;
            for (FromItem item : from(select)) {
                Set<String> names = names(item);
                if (names == null || item.getAlias() == null) {
                    principal = null;
                    break;
                }
                given.addAll(names);
                principal = names.contains("principal_id") ? item.getAlias().getName() + ".principal_id" : principal;
            }
            if (select.getOrderByElements() != null) {
                Set<String> aliases = select.getSelectItems().stream().filter(i -> i.getAlias() != null).map(i -> i.getAlias().getName().toLowerCase()).collect(Collectors.toSet());
                select.getOrderByElements().stream().map(o -> o.getExpression())
                        .filter(e -> e instanceof Column && aliases.contains(((Column) e).getColumnName().toLowerCase())).forEach(labels::add);
            }
            try {
                return top(select, context);
            } finally {
                given = outerGiven;
                principal = outerPrincipal;
            }
        }

        private <S> StringBuilder top(PlainSelect select, S context) {
            Top top = select.getTop();
            if (top != null) {
                if (top.isPercentage() || top.isWithTies() || select.getLimit() != null || select.getFetch() != null || select.getOffset() != null) {
                    throw new UnsupportedOperationException("TOP " + top);
                }
                Limit limit = new Limit();
                limit.setRowCount(top.getExpression());
                select.setLimit(limit);
                select.setTop(null);
            }
            return super.visit(select, context);
        }

        /** (a JOIN b ON ...) alias: JSqlParser would print the joins untranslated. */
        @Override
        public <S> StringBuilder visit(ParenthesedFromItem item, S context) {
            builder.append('(');
            item.getFromItem().accept(this, context);
            if (item.getJoins() != null) {
                item.getJoins().forEach(this::deparseJoin);
            }
            return builder.append(')').append(item.getAlias() == null ? "" : item.getAlias().toString());
        }

        /** CROSS/OUTER APPLY as PostgresUtilityQueries.wrapWithApply: INNER/LEFT JOIN LATERAL ... ON TRUE. */
        @Override
        public void deparseJoin(Join join) {
            if (!join.isApply()) {
                super.deparseJoin(join);
                return;
            }
            builder.append(join.isOuter() ? " LEFT JOIN LATERAL " : " INNER JOIN LATERAL ");
            join.getRightItem().accept(this, null);
            builder.append(" ON TRUE");
        }
    }
}
