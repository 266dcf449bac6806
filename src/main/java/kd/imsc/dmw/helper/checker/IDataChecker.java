/*
 * A generic check contract: returning normally means success, and failure is a DmwImptException
 * carrying the message.
 */
package kd.imsc.dmw.helper.checker;

import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 数据检查器：检查不通过时抛出异常，异常信息即检查结果
 */
public interface IDataChecker<T> {

    void dataCheck(T data) throws DmwImptException;
}
