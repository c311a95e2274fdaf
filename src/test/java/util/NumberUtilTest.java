/*
 * Tests NumberUtil's pt-BR currency and decimal formatting, its conversion to cents and its
 * rounding. The default locale is saved and then restored after each test, because some cases
 * change it.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.After;
import org.junit.Test;

public class NumberUtilTest {

    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void ptBrCurrencyAndDecimals() {
        // The no-break space the formatter puts after R$ is turned into a plain space so the
        // expected text can use one.
        assertEquals("R$ 1.234,50", NumberUtil.getValorMoeda(1234.5).replace('\u00a0', ' '));
        assertEquals("R$ 1.234,500", NumberUtil.getValorMoeda(1234.5, 3).replace('\u00a0', ' '));
        // Comma decimals with no grouping, under the default locale the test started with.
        assertEquals("1234,50", NumberUtil.formatDecimal(1234.5));
        assertEquals("1234,50", NumberUtil.getDecimalFormat(1234.5));
        Locale.setDefault(new Locale("pt", "BR"));
        // With pt-BR as default, the overload with a digit count groups thousands with a dot.
        assertEquals("1.234,500", NumberUtil.getDecimalFormat(1234.5, 3));
    }

    @Test
    public void cieloValueIsCentsInAnyDefaultLocale() {
        Locale.setDefault(Locale.US);
        // 1234.5 becomes 123450 cents under both the US and the pt-BR default.
        assertEquals(123450L, NumberUtil.cieloValue(1234.5));
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals(123450L, NumberUtil.cieloValue(1234.5));
        assertEquals(7L, NumberUtil.cieloValue(0.07));
    }

    @Test
    public void nextEvenQuotientAndRounding() {
        // 7 over 2 and 8 over 2 both give 4.
        assertEquals(4, NumberUtil.getNextPrimoDiv(7, 2));
        assertEquals(4, NumberUtil.getNextPrimoDiv(8, 2));
        assertEquals(0.12, NumberUtil.round(0.125, 2), 0);  // exact tie: half-even
        // 0.375 rounds to 0.38, and 1.4567 to 1.46.
        assertEquals(0.38, NumberUtil.round(0.375, 2), 0);
        assertEquals(1.46, NumberUtil.round(1.4567, 2), 0);
    }
}
