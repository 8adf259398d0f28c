/*
 * Looks up a text by key in the messages.CysaraBundle resource bundle and fills its {0}-style
 * placeholders with MessageFormat.
 */
package cysara

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's user-facing text, from messages/CysaraBundle.properties. */
object CysaraBundle {
    private val bundle = ResourceBundle.getBundle("messages.CysaraBundle")

    fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
