package com.jalnodor.megapos.db.model;

/**
 * Common base of the tables stored in the local database.
 */
public class DbTable
{
}
