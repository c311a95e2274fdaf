/*
 * Serializable game mode record with an identifier and a display label.
 */
package com.garreza.model

import java.io.Serializable

class GameMode(var _id: String = "",
               var gameModeLabel: String = "") : Serializable
