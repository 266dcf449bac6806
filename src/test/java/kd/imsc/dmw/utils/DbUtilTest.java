/*
 * Pins the SQL text that DbUtil builds by rewriting strings: a count query from a select, a paged
 * query with top, a start filter and ordering, and fixed pagination and count templates. The
 * expected strings keep the input's keyword case and its doubled spaces exactly, so any change to
 * the rewriting must reproduce them character for character.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.imsc.dmw.errorcode.DmwBizException;

class DbUtilTest {

    @Test
    void countSqlKeepsEverythingFromFrom() {
        // The select list is replaced by "COUNT(1) as c", and everything from FROM onward is kept.
        assertEquals("select COUNT(1) as c from t where x=1", DbUtil.changeCountSql("select a, b from t where x=1"));
        // a column ending in "from" is not taken for the FROM keyword
        assertEquals("SELECT COUNT(1) as c FROM t", DbUtil.changeCountSql("SELECT datefrom FROM t"));
        // A select without FROM is rejected with DmwBizException.
        assertThrows(DmwBizException.class, () -> DbUtil.changeCountSql("select a"));
    }

    @Test
    void pageSqlAddsTopStartFilterAndOrder() {
        // "top N" goes straight after select, which leaves two spaces. With no start value no
        // filter is added, and the page field becomes the order.
        assertEquals("select top 10  a from t order by id", DbUtil.changePageSql("select a from t", 10, null, "id"));
        // A start value of 5 becomes "id > '5'", placed ahead of the existing condition and joined
        // with "and".
        assertEquals("select top 10  a from t where id > '5' and x=1 order by id",
                DbUtil.changePageSql("select a from t where x=1", 10, 5, "id"));
        assertEquals("select top 10  a from t where id > '5'  order by id",
                DbUtil.changePageSql("select a from t", 10, 5, "id"));
        // an existing order by comes after the page field
        assertEquals("select top 10  a from t order by  id,x", DbUtil.changePageSql("select a from t order by x", 10, null, "id"));
        // With an order by and a start but no where, the filter goes before the order by, and the
        // old order field follows the page field.
        assertEquals("select top 10  a from t  where id > '5' order by id, x", DbUtil.changePageSql("select a from t order by x", 10, 5, "id"));
        assertEquals("select top 10  a from t where id > '5' and x=1 order by id, y",
                DbUtil.changePageSql("select a from t where x=1 order by y", 10, 5, "id"));
        // the start value is quoted with its own quotes doubled
        assertEquals("select top 2  a from t where id > 'o''k'  order by id",
                DbUtil.changePageSql("select a from t", 2, "o'k", "id"));
    }

    @Test
    void paginationAndCountTemplates() {
        // The template limits the query to 1000 rows, filters on a.FID greater than a "%s"
        // placeholder, and orders by a.fid. An existing where is extended with "and".
        assertEquals("select top 1000 a.fid from t a where a.FID >%s order by a.fid",
                DbUtil.buildPaginationSql("select a.fid from t a"));
        assertEquals("SELECT top 1000 a.fid from t a where a.x=1 and a.FID >%s order by a.fid",
                DbUtil.buildPaginationSql("SELECT a.fid from t a where a.x=1"));
        // buildCountSql writes a lowercase "count(1) as c", unlike the "COUNT(1)" that
        // changeCountSql writes.
        assertEquals("select count(1) as c from t a where a.x=1",
                DbUtil.buildCountSql("select a.fid, a.fname from t a where a.x=1"));
    }
}
