/*
 * Empty class with no members.
 */
package com.zenvirio.trucktax.eld.activity;

public class DvirActivity {}
