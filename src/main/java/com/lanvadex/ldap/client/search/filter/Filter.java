package com.lanvadex.ldap.client.search.filter;

import java.util.ArrayList;
import java.util.List;

/** An LDAP search filter: clauses (single ones or nested filters) joined by one operator; toString gives RFC 4515 text. */
public class Filter {
    private Operator operator = Operator.AND;
    private final List<Object> clauses = new ArrayList<>();

    public Filter() {
    }

    public Filter(String clause) {
        addClause(new SingleClause(clause));
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Operator getOperator() {
        return operator;
    }

    public void addClause(SingleClause clause) {
        if (!clause.isEmpty())
            clauses.add(clause);
    }

    public void addFilter(Filter filter) {
        if (filter != null && !filter.isEmpty())
            clauses.add(filter);
    }

    public boolean isEmpty() {
        return clauses.isEmpty();
    }

    /** A new filter joining this one and the other with op; this one is left as it was. */
    public Filter appendFilter(Filter other, Operator op) {
        Filter res = new Filter();
        res.setOperator(op);
        res.addFilter((Filter) createCopy());
        res.addFilter(other);
        return res;
    }

    public Object createCopy() {
        Filter f = new Filter();
        f.operator = operator;
        for (Object c : clauses)
            f.clauses.add(c instanceof Filter ? ((Filter) c).createCopy() : ((SingleClause) c).createCopy());
        return f;
    }

    public String toString() {
        if (clauses.isEmpty())
            return "(objectClass=*)";
        if (clauses.size() == 1)
            return clauses.get(0).toString();
        StringBuilder b = new StringBuilder("(").append(operator.getSymbol());
        for (Object c : clauses)
            b.append(c);
        return b.append(")").toString();
    }
}
