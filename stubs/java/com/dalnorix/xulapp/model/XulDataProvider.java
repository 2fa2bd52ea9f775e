// Stand-in of the UI framework: the base of the providers that serve the clauses of one target.
package com.dalnorix.xulapp.model;

public abstract class XulDataProvider {
    public abstract XulDataOperation execClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException;

    /**
     * A provider that serves pull clauses overrides this; by default none is served.
     */
    public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        return null;
    }
}
