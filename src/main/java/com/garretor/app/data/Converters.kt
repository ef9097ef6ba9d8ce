/*
 * Declares the class Converters, which has no body or members.
 */
package com.garretor.app.data

class Converters
