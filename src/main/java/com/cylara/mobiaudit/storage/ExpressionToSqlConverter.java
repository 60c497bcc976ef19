/*
 * Turns a JSON expression tree, with nodes typed ExpressionStatement, LogicalExpression,
 * BinaryExpression, Literal and Identifier, into an SQL WHERE fragment. toSql parses the JSON with
 * Gson into nested maps and hands the root to convertExpression, which dispatches on each node's
 * type: statements unwrap, logical nodes recurse into both sides and become parenthesised AND/OR,
 * and binary nodes become a single column comparison. The left side of a comparison is always read
 * as a column name and is checked against the set filled by setColumnNames; the right side is
 * always read as a value. setParameterized and setColumnNames affect a conversion only if called
 * before toSql.
 */
package com.cylara.mobiaudit.storage;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts a JSON expression tree into an SQL condition.
 */
public class ExpressionToSqlConverter {
    /**
     * Maps JavaScript-style comparison operators to SQL; loose and strict equality both become =,
     * and both inequalities become <>.
     */
    private static HashMap<String, String> COMPARISON_OPERATORS = new HashMap<String, String>();
    private static HashMap<String, String> LOGICAL_OPERATORS = new HashMap<String, String>();

    static {
        LOGICAL_OPERATORS.put("&&", "AND");
        LOGICAL_OPERATORS.put("||", "OR");

        COMPARISON_OPERATORS.put("==", "=");
        COMPARISON_OPERATORS.put("===", "=");
        COMPARISON_OPERATORS.put("!=", "<>");
        COMPARISON_OPERATORS.put("!==", "<>");
        COMPARISON_OPERATORS.put(">", ">");
        COMPARISON_OPERATORS.put(">=", ">=");
        COMPARISON_OPERATORS.put("<", "<");
        COMPARISON_OPERATORS.put("<=", "<=");
    }

    /**
     * When true, each literal becomes a ? placeholder and its value goes into parameters instead
     * of the SQL text.
     */
    boolean parameterized;
    /**
     * Values are appended in placeholder order during each toSql call; nothing in this class
     * clears the list.
     */
    List<Object> parameters = new ArrayList<Object>();
    /**
     * Holds lower-cased allowed names; while it is empty, any column name is accepted.
     */
    private HashSet<String> columnNames = new HashSet<String>();

    /**
     * Gson reads every JSON number as a Double, so a literal 5 is written into the SQL as 5.0.
     */
    private String formatNumber(Double value) {
        return "" + value;
    }

    private String formatLiteral(Object value) {
        if (parameterized) {
            // Only strings and numbers can be bound; a boolean literal throws, and a null value
            // reaches this point only for operators other than = and <>, where it also throws.
            if (!((value instanceof String) || (value instanceof Double))) {
                throw new SqlConversionException("TOSQL: Literal not supported");
            }

            parameters.add(value);
            return "?";
        }

        // Single quotes are doubled, so it's becomes 'it''s'.
        if (value instanceof String) {
            return "'" + escapeString((String) value) + "'";
        } else if (value instanceof Double) {
            return formatNumber((Double) value);
        }

        throw new SqlConversionException("TOSQL: Literal not supported");
    }

    private String convertExpression(Map expressionTree) {
        // A node without a type throws here, and a type other than the three handled below throws
        // after the checks.
        if (expressionTree == null || expressionTree.get("type") == null) {
            throw new SqlConversionException("TOSQL: Expression expected");
        }

        if ("ExpressionStatement".equals(expressionTree.get("type"))) {
            return convertExpressionStatement(expressionTree);
        } else if ("LogicalExpression".equals(expressionTree.get("type"))) {
            return convertLogicalExpression(expressionTree);
        } else if ("BinaryExpression".equals(expressionTree.get("type"))) {
            return convertBinaryExpression(expressionTree);
        }

        throw new SqlConversionException("TOSQL: Expression expected");
    }

    private String escapeColumnName(String name) {
        // The check is case-insensitive, but the original spelling goes into the SQL; embedded
        // double quotes are doubled to keep the quoted identifier intact.
        if (columnNames.size() > 0 && !columnNames.contains(name.toLowerCase(Locale.US))) {
            throw new SqlConversionException("TOSQL: incorrect column name");
        }

        return name.replace("\"", "\"\"");
    }

    private String convertExpressionStatement(Map statement) {
        return convertExpression((Map) statement.get("expression"));
    }

    private String escapeString(String value) {
        return value.replace("'", "''");
    }

    private String convertLogicalExpression(Map expressionTree) {
        if (!LOGICAL_OPERATORS.containsKey(expressionTree.get("operator"))) {
            throw new SqlConversionException("TOSQL: Unexpected logic operator");
        }

        // Parenthesised, so the tree's grouping holds whatever SQL's own precedence is.
        return "(" + convertExpression((Map) expressionTree.get("left")) +
                " " +
                LOGICAL_OPERATORS.get(expressionTree.get("operator")) +
                " " +
                convertExpression((Map) expressionTree.get("right")) + ")";
    }

    private String convertBinaryExpression(Map expressionTree) {
        if (!COMPARISON_OPERATORS.containsKey(expressionTree.get("operator"))) {
            throw new SqlConversionException("TOSQL: Unexpected operator");
        }

        // A comparison with a null literal becomes IS NULL or IS NOT NULL, because = NULL never
        // matches in SQL; for example, operator !== with left Identifier status and right Literal
        // null gives "status" is not null.
        if ((COMPARISON_OPERATORS.get(expressionTree.get("operator")).equals("=")) &&
                ("Literal".equals(((Map) expressionTree.get("right")).get("type"))) &&
                (((Map) expressionTree.get("right")).get("value") == null)) {

            return convertColumnName((Map) expressionTree.get("left")) +
                    " is null ";

        } else if ((COMPARISON_OPERATORS.get(expressionTree.get("operator")).equals("<>")) &&
                ("Literal".equals(((Map) expressionTree.get("right")).get("type"))) &&
                (((Map) expressionTree.get("right")).get("value") == null)) {

            return convertColumnName((Map) expressionTree.get("left")) +
                    " is not null ";

        } else {

            // Example: left Identifier age, operator >= and right Literal 18 give "age" >= 18.0,
            // or "age" >= ? with 18.0 added to parameters when parameterized.
            return convertColumnName((Map) expressionTree.get("left")) +
                    " " +
                    COMPARISON_OPERATORS.get(expressionTree.get("operator")) +
                    " " +
                    convertLiteralValue((Map) expressionTree.get("right"));

        }
    }

    private String convertColumnName(Map expression) {
        // Either a string Literal or an Identifier may name the column, so 'age' and age on the
        // left both give "age".
        if ("Literal".equals(expression.get("type"))) {
            return "\"" + escapeColumnName((String) expression.get("value")) + '"';
        } else if ("Identifier".equals(expression.get("type"))) {
            return "\"" + escapeColumnName((String) expression.get("name")) + '"';
        }

        throw new SqlConversionException("TOSQL: Unexpected token for column name");
    }

    private String convertLiteralValue(Map expression) {
        if ("Literal".equals(expression.get("type"))) {
            return formatLiteral(expression.get("value"));
        }

        throw new SqlConversionException("TOSQL: Unexpected token for a value");
    }

    /**
     * Converts an ExpressionTree (JSON string) to an SQL fragment (as a WHERE clause)
     *
     * @param expressionTree json-serialized expression tree
     * @return SQL fragment, representing a WHERE clause of an SQL query
     */
    public String toSql(String expressionTree) {
        // The top-level JSON must be an object; it is parsed into a Map before conversion starts.
        return convertExpression(new Gson().fromJson(expressionTree, Map.class));
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setColumnNames(Collection<DatasetColumn> columns) {
        for (DatasetColumn column : columns) {
            if (column.getName() != null) {
                columnNames.add(column.getName().toLowerCase(Locale.US));
            }
        }
    }

    public void setParameterized(boolean parameterized) {
        this.parameterized = parameterized;
    }
}
