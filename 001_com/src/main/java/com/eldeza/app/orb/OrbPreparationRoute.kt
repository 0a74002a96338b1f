/*
 * Lists the three preparation routes that orbPreparationRoute can return.
 */
package com.eldeza.app.orb

enum class OrbPreparationRoute { EXTERNAL, VIDEO, SHARE }
