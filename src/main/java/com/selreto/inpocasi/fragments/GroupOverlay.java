/*
 * Declares an empty class with no fields or methods.
 */
package com.selreto.inpocasi.fragments;

public class GroupOverlay {
}
