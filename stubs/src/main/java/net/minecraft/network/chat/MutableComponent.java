// Stand-in for net.minecraft.network.chat.MutableComponent: a component with a changeable style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String translationKey;
    private Style style = Style.f_131099_;

    MutableComponent(String text, String translationKey) {
        this.text = text;
        this.translationKey = translationKey;
    }

    String translationKey() {
        return translationKey;
    }

    @Override
    public String getString() {
        return translationKey != null ? Language.getInstance().m_6834_(translationKey) : text;
    }

    public MutableComponent m_130948_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> operator) {
        return m_130948_(operator.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_130948_(style.m_131157_(format));
    }

    @Override
    public String toString() {
        // Gives the plain text here, while the game's component prints a debug form naming its
        // contents, siblings and style.
        return getString();
    }
}
