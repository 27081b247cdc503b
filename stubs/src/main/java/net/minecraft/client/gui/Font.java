// Stand-in for Minecraft's Font: draws nothing; a text is 6 pixels wide per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }
}
