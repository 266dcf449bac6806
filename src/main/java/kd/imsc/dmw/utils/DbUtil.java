/*
 * Rewrites plain SQL text by finding keyword positions: changeCountSql and buildCountSql turn a
 * query into a row count, while changePageSql and buildPaginationSql add a TOP limit and a
 * greater-than-last-key condition for keyset paging. The find methods return the position just
 * past a keyword, so callers subtract keyword lengths to step back to its start. findMinIndex,
 * behind the find methods, matches only all-uppercase or all-lowercase spellings.
 */
package kd.imsc.dmw.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.except.IscBizException;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 数据库工具类
 *
 */
public class DbUtil {
	
	public static final String FROM_FIELD = "FROM";
	public static final String SELECT_FIELD = "SELECT";
	public static final String WHERE_FIELD = "WHERE";
	public static final Pattern SELECT_PATTERN = Pattern.compile("(?i)select");
	private static final Pattern WHERE_PATTERN = Pattern.compile("(?i) where");
	private static final Pattern FROM_PATTERN = Pattern.compile("(?i) from");

	/**
	 * 转化为计数sql
	 * @param sql
	 * @return
	 */
	public static String changeCountSql(String sql){
		int i = findSelect(sql);
		int j = findFrom(sql);
		// Keeps the original SELECT word, replaces the column list and keeps everything from FROM
		// on; "select a, b from t where x=1" becomes "select COUNT(1) as c from t where x=1".
		String countSql = sql.substring(i - SELECT_FIELD.length(), i) + " COUNT(1) as c " + sql.substring(j - FROM_FIELD.length());
		return countSql;
	}
	
	/**
	 * 底层sql分页
	 * @param sql
	 * @param pageSize
	 * @param pageStartValue
	 * @param pageField
	 * @return 分页sql
	 */
	public static String changePageSql(String sql, int pageSize, Object pageStartValue, String pageField){
		int i = findSelect(sql);
		int w = findWhere(sql);
		int k = findOrderyBy(sql);
		// 转义单引号，避免拼接的起始值破坏sql
		String whereFilter = " " + pageField + " > '" + String.valueOf(pageStartValue).replace("'", "''") + "' ";

		String pageSql;
		if(pageStartValue == null) {
			pageSql = pageStartValIsNull(sql, pageSize, pageField, i, k);
		}else{
			if(w > 0){
				// Example: "select a from t where x=1" with page size 100, start 5 and field id
				// gives "select top 100  a from t where id > '5' and x=1 order by id".
				pageSql = hasWhereDeal(sql, pageSize, pageField, i, w, k, whereFilter+"and");
			}else {
				pageSql = notWhereDeal(sql, pageSize, pageField, i, k, whereFilter);
			}
		}
		return pageSql;
	}

	/**
	 * Adds a new WHERE clause before any ORDER BY; the literals 6 and 9 are the lengths of
	 * "SELECT" and "ORDER BY ", and pageField becomes the first sort key so pages follow it.
	 */
	private static String notWhereDeal(String sql, int pageSize, String pageField, int i, int k,
			String whereFilter) {
		String pageSql;
		if(k < 0){
			pageSql = sql.substring(i - 6, i) + " top " + pageSize + " " + sql.substring(i) + " where" + whereFilter + " order by " + pageField;
		}else{
			// 有排序
			pageSql = sql.substring(i - 6, i) + " top " + pageSize + " " + sql.substring(i, k-9) + " where" + whereFilter + sql.substring(k -9, k) +  pageField + ", " + sql.substring(k);
		}
		return pageSql;
	}

	private static String hasWhereDeal(String sql, int pageSize, String pageField, int i, int w, int k,
			String whereFilter) {
		String pageSql;
		if(k < 0){
			pageSql = sql.substring(i - 6, i) + " top " + pageSize + " " + sql.substring(i, w) + whereFilter + sql.substring(w) + " order by " + pageField;
		}else{
			// 有排序
			pageSql = sql.substring(i - 6, i) + " top " + pageSize + " " + sql.substring(i, w) + whereFilter + sql.substring(w,  k) + pageField + ", " + sql.substring(k);
		}
		return pageSql;
	}

	/**
	 * No start value means the first page, so only TOP and the leading sort on pageField are
	 * added.
	 */
	private static String pageStartValIsNull(String sql, int pageSize, String pageField, int i, int k) {
		String pageSql;
		if(k < 0){
			pageSql = sql.substring(i - 6, i) + " top " + pageSize + " " + sql.substring(i) + " order by " + pageField;
		}else{
			// 有排序
			pageSql = sql.substring(i - 6, i) + " top " + pageSize + " " + sql.substring(i, k) +  " " + pageField + ","  + sql.substring(k);
		}
		return pageSql;
	}

	private static int findSelect(String sql){
		int i = findMinIndex(sql, "SELECT ", 0);
		if(i < 0) {
			String errMsg = ResManager.loadKDString("没有找到SELECT关键字. sql=", "DbUtil_0", "imsc-dmw-platform", new Object[0]);
			throw new IscBizException(errMsg + sql);
		}
		// The trailing space in the search key keeps a word such as "selected" from matching.
		return i + SELECT_FIELD.length();
	}
	
	private static int findOrderyBy(String sql){
		int k = findMinIndex(sql, "ORDER BY ", 0);
		return k < 0 ? k : k + "ORDER BY ".length();
	}


	public static int findFrom(String sql){
		int i = findFrom0(sql, 0);
		// A match preceded by a character above space, as in "datefrom ", is skipped and the
		// search resumes one character later.
		while(sql.charAt(i - 1) > ' '){	// 跳过前面不是空白字符的匹配
			i = findFrom0(sql, i + 1);
		}
		return i + FROM_FIELD.length();
	}
	
	public static int findWhere(String sql){
		int i = findWhere0(sql, 0);
		
		if(i < 0){
			return i;
		}
		
		while(sql.charAt(i - 1) > ' '){	// 跳过前面不是空白字符的匹配
			i = findWhere0(sql, i + 1);
		}	
		return i + WHERE_FIELD.length();
	}
	
	public static int findMinIndex(String sql, String key, int start){
		// Masking turns indexOf's -1 into 65535, so Math.min picks whichever spelling was found;
		// both missing returns -1.
		int i = sql.indexOf(key.toUpperCase(), start) & 0xFFFF;
		int j = sql.indexOf(key.toLowerCase(), start) & 0xFFFF;
		if(i == 0xFFFF && j == 0xFFFF) {
			return -1;
		}
		return Math.min(i, j);
	}

	private static int findFrom0(String sql, int start){
		int j = findMinIndex(sql, "FROM ", start);
		if(j < 0){
			String errMsg = ResManager.loadKDString("没有找到FROM关键字. sql=", "DbUtil_1", "imsc-dmw-platform", new Object[0]);
			throw new DmwBizException(errMsg + sql);
		}
		return j;
	}

	/**
	 * 找到关键字 where
	 * @param sql
	 * @param start
	 * @return
	 */
	private static int findWhere0(String sql, int start){
		return findMinIndex(sql, "WHERE ", start);
	}

	/**
	 * sql 语句翻页
	 *
	 * @param sql
	 *            待翻页sql
	 * @return
	 */
	public static String buildPaginationSql(String sql) {
		Matcher selectMatcher = SELECT_PATTERN.matcher(sql);
		if (selectMatcher.find()) {
			int selectIndex = selectMatcher.start();
			StringBuilder _sql = new StringBuilder(sql);
			// 6 is the length of "select"; this match ignores case and may lie inside a longer
			// word.
			_sql.insert(selectIndex + 6, " top 1000");
			Matcher whereMatcher = WHERE_PATTERN.matcher(sql);
			if (!whereMatcher.find()) {
				// The appended text ends in a %s placeholder for the last a.FID value, which the
				// caller must format in; the presence check looks for " where" with a leading
				// space.
				_sql.insert(_sql.length(), " where a.FID >%s order by a.fid");
			} else {
				_sql.insert(_sql.length(), " and a.FID >%s order by a.fid");
			}
			return _sql.toString();
		}
		return sql;
	}

	/**
	 * sql count
	 * @param sql
	 * @return
	 */
	public static String buildCountSql(String sql) {
		// Delegates to StringUtils.replaceBetween with the select and " from" patterns and "
		// count(1) as c" as the replacement.
		return StringUtils.replaceBetween(sql, SELECT_PATTERN, FROM_PATTERN, " count(1) as c");
	}

}
