/*
 * Declares an empty class with no fields or methods.
 */
package jp.co.welrofen.android.soicha.activity;

public class SoichaRewardMenuActivity
{
}
