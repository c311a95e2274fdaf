/*
 * Formats doubles as pt-BR currency or decimal text, converts an amount to whole hundredths, and
 * rounds values to a given scale.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberUtil {

    /**
     * Uses Brazilian currency format, so 1234.5 becomes R$ 1.234,50.
     */
    public static String getValorMoeda(double valor){
        NumberFormat decimalFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        return decimalFormat.format(valor);
    }

    public static String getValorMoeda(double valor, int decimais){
        NumberFormat decimalFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        decimalFormat.setMinimumFractionDigits(decimais);
        return decimalFormat.format(valor);
    }

    /**
     * Truncates valor/divisor toward zero and raises an odd result to the next even number: 7/2 =
     * 3.5 gives 3, then 4, while 8/2 gives 4.
     */
    public static int getNextPrimoDiv(double valor, double divisor) {
        int primo = (int) (valor / divisor);

        if (primo % 2 == 0)
            return primo;
        else
            return ++primo;
    }

    public static String formatDecimal(double valor) {
        String formatted = String.format(new Locale("pt","BR"),"%.2f", valor); // gives formatted = “2,00”
        // The pt-BR format already uses a comma, so 2.0 gives "2,00"; the replace only matters if
        // a dot appears.
        formatted= formatted.replace(".",",");
        return formatted;
    }

    public static String getDecimalFormat(double valor) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(new Locale("pt","BR"));//separadores do padrão pt-BR
        // This pattern has no grouping, so 1234.5 gives "1234,50".
        DecimalFormat f = new DecimalFormat("#0.00", simbolos);
        return f.format(valor);
    }

    public static long cieloValue(double valor){
        // Converts an amount to hundredths: 12.5 formats as "12.50" or "12,50" depending on the
        // locale, and removing the separator gives 1250.
        return Long.parseLong(String.format(Locale.getDefault(), "%.2f",valor).replaceAll("\\.|,", ""));
    }

    public static String getDecimalFormat(double valor, int decimais) {
        // Uses the default locale with grouping; the maximum of three fraction digits only rises
        // when decimais is larger.
        NumberFormat f = NumberFormat.getInstance();
        f.setMinimumFractionDigits(decimais);

        return f.format(valor);
    }

    /**
     * new BigDecimal(double) takes the exact binary value, so 2.675, stored slightly below that,
     * rounds to 2.67 at two decimals. HALF_EVEN only decides exact ties, such as 0.125 becoming
     * 0.12.
     */
    public static double round(double valor, int decimais){
        return new BigDecimal(valor).setScale(decimais, RoundingMode.HALF_EVEN).doubleValue();
    }
}
