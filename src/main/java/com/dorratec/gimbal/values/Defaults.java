/*
 * Class with no fields or methods; it defines no default values.
 */
package com.dorratec.gimbal.values;

public class Defaults {
}
