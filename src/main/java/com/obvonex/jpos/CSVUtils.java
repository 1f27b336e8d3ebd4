/*
 * Gives the CSV format for table files: default CSV, where lines starting with # are comments.
 */
package com.obvonex.jpos;

import org.apache.commons.csv.CSVFormat;

public class CSVUtils {

    public static CSVFormat getTablesFormat() {
        return CSVFormat.DEFAULT.withCommentMarker('#');
    }
}
