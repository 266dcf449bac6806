/*
 * Holds the parameters of a balance query: organization or organizations, book type, period,
 * currency, account table, selected and grouped fields, and per-account assist-group combinations.
 * The constructor creates empty selector, group-by and assist-group collections so the add methods
 * work at once; the remaining fields start at zero, null or their declared flag values.
 * addAccountAssgrp merges into an account's list without equal duplicates, while setAccountAssgrp
 * replaces the list outright. toString serializes the whole object to JSON.
 */
package kd.imsc.dmw.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

public class BalanceQueryParam {

    private List<String> selectors;

    private long orgId;

    private long[] orgIds;

    private long accountTableId;

    private long bookTypeId;

    private long periodId;

    private long currencyId;

    /**
     * Maps an account id to a list of combinations, each a map from String key to Long value; an
     * empty list records the account with no combination.
     */
    private Map<Long, List<Map<String, Long>>> accountAssgrp;

    private List<String> groupBys;

    private boolean isSubstractPL = false;

    private boolean isSpecialAccount = true;

    public BalanceQueryParam() {
        selectors = new ArrayList<>();
        accountAssgrp = new HashMap<>();
        groupBys = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this parameter.
     */
    public List<String> getSelector() {
        return selectors;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * For an unknown account given an empty map, an empty list is stored so the account is still
     * registered. Otherwise the map is appended unless an equal one is already there, e.g. adding
     * {a=1} twice keeps one entry. An empty map for an account that already has entries is
     * appended as an entry of its own.
     */
    public void addAccountAssgrp(Long accountId, Map<String, Long> asstTypeValue) {
        // The default list is fresh for unknown accounts and only becomes stored through the put
        // calls below.
        List<Map<String, Long>> list = accountAssgrp.getOrDefault(accountId, new ArrayList<>());
        if (list.isEmpty() && asstTypeValue.isEmpty()) {
            accountAssgrp.put(accountId, list);
        } else {
            if (!hasExit(list, asstTypeValue)) {
                list.add(asstTypeValue);
            }
            accountAssgrp.put(accountId, list);
        }


    }

    /**
     * Linear scan using Map.equals, so two maps match when they hold the same keys and values
     * regardless of insertion order.
     */
    private boolean hasExit(List<Map<String, Long>> list, Map<String, Long> asstTypeValue) {
        for (Map<String, Long> map : list) {
            if (map.equals(asstTypeValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any list already held for the account and stores the given list object, so later
     * addAccountAssgrp calls for that account add to the caller's list.
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
        this.accountAssgrp.put(accountId, asstTypeValues);
    }

    public List<String> getGroupBy() {
        return groupBys;
    }

    public void addGroupBy(String groupBy) {
        groupBys.add(groupBy);
    }

    @Override
    public String toString() {
        // Wraps any serialization failure in a system-error KDException, since toString cannot
        // declare a checked exception.
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setSubstractPL(boolean isSubstractPL) {
        this.isSubstractPL = isSubstractPL;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean isSpecialAccount) {
        this.isSpecialAccount = isSpecialAccount;
    }
}
