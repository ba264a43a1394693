package com.talrifen.deviceAPI;

/**
 * Definitions shared by the contact helpers; ContactNew and ContactUpdata each make one and read
 * nothing from it.
 */
public class ContactDefined
{
}
