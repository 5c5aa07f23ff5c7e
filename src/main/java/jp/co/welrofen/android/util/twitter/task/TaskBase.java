/*
 * Declares an empty abstract base class whose Params and Result type parameters no member uses.
 */
package jp.co.welrofen.android.util.twitter.task;

abstract public class TaskBase<Params, Result> {

}
