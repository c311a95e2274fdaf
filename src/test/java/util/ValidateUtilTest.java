/*
 * Pins ValidateUtil's CPF, CNPJ and e-mail checks with accepted values next to near misses. Each
 * near miss differs from an accepted value in one spot, so a failure points at a single rule.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidateUtilTest {

    @Test
    public void cpfChecksBothDigitsOfElevenDigits() {
        assertTrue(ValidateUtil.isValidCPF("52998224725"));
        assertFalse(ValidateUtil.isValidCPF("52998224715"));  // first check digit wrong
        assertFalse(ValidateUtil.isValidCPF("52998224724"));  // second check digit wrong
        // The CPF digits that pass above are expected to fail once dots and a dash are added, and
        // a null CPF is expected to give false rather than throw.
        assertFalse(ValidateUtil.isValidCPF("529.982.247-25"));
        assertFalse(ValidateUtil.isValidCPF(null));
    }

    @Test
    public void cnpjChecksBothDigitsOfFourteenDigits() {
        assertTrue(ValidateUtil.isValidCNPJ("11222333000181"));
        assertFalse(ValidateUtil.isValidCNPJ("11222333000171"));
        assertFalse(ValidateUtil.isValidCNPJ("11222333000182"));
        // Thirteen digits, one short of the accepted CNPJ, are expected to fail.
        assertFalse(ValidateUtil.isValidCNPJ("1122233300018"));
    }

    @Test
    public void emailNeedsLowercaseNameAndDomain() {
        assertTrue(ValidateUtil.isValidEmail("maria.silva@gmail.com"));
        assertTrue(ValidateUtil.isValidEmail("jo@uol.com.br"));
        // Each of these is expected to fail: a capital letter in the name, a one-letter name, a
        // two-letter domain label, or no at sign. A two-letter name with a three-letter label
        // passes above.
        assertFalse(ValidateUtil.isValidEmail("Maria@gmail.com"));
        assertFalse(ValidateUtil.isValidEmail("m@gmail.com"));
        assertFalse(ValidateUtil.isValidEmail("maria@gm.com"));
        assertFalse(ValidateUtil.isValidEmail("maria.gmail.com"));
    }
}
