/*
 * Serializable wrapper that keeps a list of saved News items as one object.
 */
package com.garreza.model

import java.io.Serializable

class NewsSaved(val lstSaved : List<News>) : Serializable
