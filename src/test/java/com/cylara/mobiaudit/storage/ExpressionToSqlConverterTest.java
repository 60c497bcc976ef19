/*
 * Builds ESTree-style JSON trees (Identifier, Literal, BinaryExpression, LogicalExpression,
 * optionally wrapped in an ExpressionStatement) by string concatenation. It checks the SQL that
 * ExpressionToSqlConverter writes for them, with literals inline or as ? parameters collected by
 * getParameters. It also checks the SqlConversionException message for each kind of input the
 * converter refuses, including a column outside the list set through setColumnNames.
 */
package com.cylara.mobiaudit.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class ExpressionToSqlConverterTest {

    /**
     * The literal is pasted in as raw JSON, so a string must come with its own quotes, while
     * numbers, null and true go in bare.
     */
    private static String cmp(String column, String op, String literal) {
        return "{\"type\":\"BinaryExpression\",\"operator\":\"" + op + "\",\"left\":{\"type\":\"Identifier\",\"name\":\""
                + column + "\"},\"right\":{\"type\":\"Literal\",\"value\":" + literal + "}}";
    }

    private static String logical(String op, String left, String right) {
        return "{\"type\":\"LogicalExpression\",\"operator\":\"" + op + "\",\"left\":" + left + ",\"right\":" + right + "}";
    }

    private static String statement(String expression) {
        return "{\"type\":\"ExpressionStatement\",\"expression\":" + expression + "}";
    }

    @Test
    public void literalsAreWrittenInlineOrAsParameters() {
        String tree = statement(logical("&&", cmp("City", "==", "\"O'Hare\""), cmp("Price", ">=", "3")));

        // Identifiers are double-quoted, the apostrophe is doubled, the number 3 is written as
        // 3.0, == becomes = and && becomes AND.
        assertEquals("(\"City\" = 'O''Hare' AND \"Price\" >= 3.0)", new ExpressionToSqlConverter().toSql(tree));

        ExpressionToSqlConverter parameterized = new ExpressionToSqlConverter();
        parameterized.setParameterized(true);
        assertEquals("(\"City\" = ? AND \"Price\" >= ?)", parameterized.toSql(tree));
        // Parameters follow the order of the placeholders, and a number arrives as the Double 3.0.
        assertEquals(Arrays.<Object>asList("O'Hare", 3.0), parameterized.getParameters());
    }

    @Test
    public void groupingOfTheTreeIsKept() {
        // This tree has no ExpressionStatement wrapper, so a bare expression is accepted as well.
        // The OR group nested under AND keeps its own parentheses.
        String tree = logical("&&", logical("||", cmp("A", "==", "1"), cmp("B", "==", "1")), cmp("C", "==", "1"));

        assertEquals("((\"A\" = 1.0 OR \"B\" = 1.0) AND \"C\" = 1.0)", new ExpressionToSqlConverter().toSql(tree));
    }

    @Test
    public void comparisonWithNullBecomesIsNull() {
        ExpressionToSqlConverter converter = new ExpressionToSqlConverter();

        // Both === and == forms with a null literal turn into is null, and != into is not null,
        // each written with a trailing space.
        assertEquals("\"A\" is null ", converter.toSql(cmp("A", "===", "null")));
        assertEquals("\"A\" is not null ", converter.toSql(cmp("A", "!=", "null")));
    }

    @Test
    public void unsupportedInputIsRefused() {
        DatasetColumnList columns = new DatasetColumnList("City");
        // The column list holds only City, so a comparison on Price is refused.
        expectFailure(columns.converter(), cmp("Price", "==", "1"), "TOSQL: incorrect column name");
        expectFailure(new ExpressionToSqlConverter(), cmp("A", "in", "1"), "TOSQL: Unexpected operator");
        expectFailure(new ExpressionToSqlConverter(), logical("^", cmp("A", "==", "1"), cmp("B", "==", "1")),
                "TOSQL: Unexpected logic operator");
        ExpressionToSqlConverter parameterized = new ExpressionToSqlConverter();
        parameterized.setParameterized(true);
        // Only the parameterized converter is checked here; a boolean literal is refused in that
        // mode.
        expectFailure(parameterized, cmp("A", "==", "true"), "TOSQL: Literal not supported");
        expectFailure(new ExpressionToSqlConverter(), "{\"type\":\"CallExpression\"}", "TOSQL: Expression expected");
    }

    /**
     * The AssertionError from fail is not a SqlConversionException, so an accepted tree escapes
     * the catch and fails the test.
     */
    private static void expectFailure(ExpressionToSqlConverter converter, String tree, String message) {
        try {
            converter.toSql(tree);
            fail("accepted " + tree);
        } catch (SqlConversionException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Column names as a dataset resource lists them. */
    private static class DatasetColumnList {
        /**
         * Holds the columns as dataset JSON, so converter builds DatasetColumn objects through
         * Gson the same way a dataset resource is read.
         */
        private final String json;

        DatasetColumnList(String name) {
            json = "[{\"name\":\"" + name + "\"}]";
        }

        ExpressionToSqlConverter converter() {
            ExpressionToSqlConverter converter = new ExpressionToSqlConverter();
            DatasetColumn[] columns = new com.google.gson.Gson().fromJson(json, DatasetColumn[].class);
            converter.setColumnNames(Arrays.asList(columns));
            return converter;
        }
    }
}
