/*
 * Turns raw transaction data into display text for the payment terminal UI. Two static tables,
 * filled once at class load, map six-digit card prefixes to a bank label and a drawable logo.
 * Chains of string comparisons map processing codes to titles and menu ids, and map response codes
 * to localized messages or yes/no checks. Message lookups read string resources through
 * Application.getAppContext(), so the application context must exist before they are called. The
 * status-code and processing-code methods dereference their argument first, so a null argument
 * throws instead of producing a default.
 */
package app.bankcard;

import android.content.Context;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ui.format.FormatUtils;
import app.prefs.AppPreferences;

import java.util.HashMap;

public class CardUtils {
    // Keyed by the first six digits of the card number
    private static HashMap<String, String> bankNames = new HashMap<String, String>();
    /**
     * Uses the same six-digit keys as bankNames, mapped to drawable resource ids. Keep the two
     * maps in step: a prefix added to only one of them gives a bank name with no logo (-1), or a
     * logo next to the default name.
     */
    private static HashMap<String, Integer> bankLogos = new HashMap<String, Integer>();
    /**
     * Runs once when the class is first loaded, so both maps are complete before any static method
     * can read them. Nothing in this class changes them afterwards. Several prefixes share one
     * label or logo, which is why values repeat across keys.
     */
    static
    {
        bankNames.put("603799", "ملی");
        bankNames.put("589210", "سپه");
        bankNames.put("627648", "توسعه صادرات");
        bankNames.put("207177", "توسعه صادرات");
        bankNames.put("627961", "صنعت و معدن");
        bankNames.put("603770", "کشاورزی");
        bankNames.put("639217", "کشاورزی");
        bankNames.put("628023", "مسکن");
        bankNames.put("627760", "پست بانک");
        bankNames.put("502908", "توسعه تعاون");
        bankNames.put("627412", "اقتصاد نوین");
        bankNames.put("622106", "پارسیان");
        bankNames.put("622108", "پارسیان");
        bankNames.put("639194", "پارسیان");
        bankNames.put("627884", "پارسیان");
        bankNames.put("502229", "پاسارگاد");
        bankNames.put("639347", "پاسارگاد");
        bankNames.put("627488", "کارآفرین");
        bankNames.put("502910", "کارآفرین");
        bankNames.put("621986", "سامان");
        bankNames.put("639346", "سینا");
        bankNames.put("639607", "سرمایه");
        bankNames.put("636214", "آینده");
        bankNames.put("502806", "شهر");
        bankNames.put("504706", "شهر");
        bankNames.put("502938", "دی");
        bankNames.put("603769", "صادرات");
        bankNames.put("610433", "ملت");
        bankNames.put("991975", "ملت");
        bankNames.put("627353", "تجارت");
        bankNames.put("585983", "تجارت");
        bankNames.put("589463", "رفاه");
        bankNames.put("627381", "انصار");
        bankNames.put("639370", "مهر اقتصاد");
        bankNames.put("505785", "ایران زمین");
        bankNames.put("639599", "قوامین");
        bankNames.put("505416", "گردشگری");
        bankNames.put("636795", "مرکزی");
        bankNames.put("606373", "مهر");
        bankNames.put("636949", "حکمت");
        bankNames.put("504172", "رسالت");
        bankNames.put("505801", "کوثر");
        bankNames.put("628157", "توسعه");
        bankNames.put("606256", "عسگریه");

        // Logo ids come from R when the class loads, and each key below also appears in bankNames
        // above.
        bankLogos.put("603799",R.drawable.bank_melli);
        bankLogos.put("589210",R.drawable.bank_sepah);
        bankLogos.put("627648",R.drawable.bank_tose_saderat);
        bankLogos.put("207177",R.drawable.bank_tose_saderat);
        bankLogos.put("627961",R.drawable.bank_sanat_madan);
        bankLogos.put("603770",R.drawable.bank_keshavarzi);
        bankLogos.put("639217",R.drawable.bank_keshavarzi);
        bankLogos.put("628023",R.drawable.bank_maskan);
        bankLogos.put("627760",R.drawable.bank_post);
        bankLogos.put("502908",R.drawable.bank_tosee_taavon);
        bankLogos.put("627412",R.drawable.bank_en);
        bankLogos.put("622106",R.drawable.bank_parsian);
        bankLogos.put("622108",R.drawable.bank_parsian);
        bankLogos.put("639194",R.drawable.bank_parsian);
        bankLogos.put("627884",R.drawable.bank_parsian);
        bankLogos.put("502229",R.drawable.bank_pasargad);
        bankLogos.put("639347",R.drawable.bank_pasargad);
        bankLogos.put("627488",R.drawable.bank_kar_afarin);
        bankLogos.put("502910",R.drawable.bank_kar_afarin);
        bankLogos.put("621986",R.drawable.bank_saman);
        bankLogos.put("639346",R.drawable.bank_sina);
        bankLogos.put("639607",R.drawable.bank_sarmaye);
        bankLogos.put("636214",R.drawable.bank_ayande);
        bankLogos.put("502806",R.drawable.bank_shahr);
        bankLogos.put("504706",R.drawable.bank_shahr);
        bankLogos.put("502938",R.drawable.bank_day);
        bankLogos.put("603769",R.drawable.bank_saderat);
        bankLogos.put("610433",R.drawable.bank_mellat);
        bankLogos.put("991975",R.drawable.bank_mellat);
        bankLogos.put("627353",R.drawable.bank_tejarat);
        bankLogos.put("585983",R.drawable.bank_tejarat);
        bankLogos.put("589463",R.drawable.bank_refah);
        bankLogos.put("627381",R.drawable.bank_ansar);
        bankLogos.put("639370",R.drawable.bank_mehr_eghtesad);
        bankLogos.put("505785",R.drawable.bank_iran_zamin);
        bankLogos.put("639599",R.drawable.bank_ghavamin);
        bankLogos.put("505416",R.drawable.bank_gardeshgari);
        bankLogos.put("636795",R.drawable.bank_markazi);
        bankLogos.put("606373",R.drawable.bank_mehr);
        bankLogos.put("636949",R.drawable.bank_hekmat);
        bankLogos.put("504172",R.drawable.bank_resalat);
        bankLogos.put("505801",R.drawable.bank_kosar);
        bankLogos.put("628157",R.drawable.bank_etebari_tosee);
        bankLogos.put("606256",R.drawable.bank_asgarie);
    }

    /**
     * Picks the menu title for a processing code by exact text comparison. Two codes share the
     * charge_purchase title. A null code throws NullPointerException because the first comparison
     * dereferences it. The code list mirrors getTransactionMenuId, so a code added here needs a
     * matching branch there.
     */
    public static String getTransactionTitle(String processingCode) {
        if (processingCode.equalsIgnoreCase("000000")) {
            return Application.getAppContext().getString(R.string.main_menu_purchase);
        } else if (processingCode.equalsIgnoreCase("170000")) {
            return Application.getAppContext().getString(R.string.main_menu_qabz);
        } else if (processingCode.equalsIgnoreCase("180000")) {
            return Application.getAppContext().getString(R.string.charge_purchase);
        } else if (processingCode.equalsIgnoreCase("220000")) {
            return Application.getAppContext().getString(R.string.charge_purchase);
        } else if (processingCode.equalsIgnoreCase("690002")) {
            return Application.getAppContext().getString(R.string.kala_barg);
        }
        // Reached for any code not listed above, for example "010000". The caller gets an empty
        // string, never null.
        return "";
    }

    /**
     * Maps the same processing codes as getTransactionTitle to numeric menu ids. It starts from
     * -1, so an unlisted code returns -1. For example, "180000" and "220000" both end as 1003,
     * which matches their shared title.
     */
    public static int getTransactionMenuId(String processingCode) {
        int menuId = -1;
        if (processingCode.equalsIgnoreCase("000000")) {
            menuId = TypeFaceActivity.ACTIVITY_KHARID;
        } else if (processingCode.equalsIgnoreCase("170000")) {
            menuId = TypeFaceActivity.ACTIVITY_QABZ;
        } else if (processingCode.equalsIgnoreCase("180000")) {
            menuId = TypeFaceActivity.ACTIVITY_CHARGE;
        } else if (processingCode.equalsIgnoreCase("220000")) {
            menuId = TypeFaceActivity.ACTIVITY_CHARGE;
        } else if (processingCode.equalsIgnoreCase("690002")) {
            menuId = TypeFaceActivity.ACTIVITY_KALABARG_KHARID; // kala barg
        }
        return menuId;
    }

    /**
     * Looks up a drawable id by exact key, so the argument must be only the six-digit prefix.
     * "603799" finds a logo, while a full number such as "6037991234567890" returns -1. A null key
     * just misses in the HashMap and also returns -1.
     */
    public static int getBankLogo(String binNumber) {
        if (bankLogos.containsKey(binNumber)) {
            return bankLogos.get(binNumber).intValue();
        }
        // -1 marks an unknown prefix, so callers need to test for it before treating the result as
        // a drawable id.
        return -1;
    }

    /**
     * Does the same exact six-digit lookup as getBankLogo. An unknown or null prefix returns a
     * fixed label instead of a sentinel, so the result is never null.
     */
    public static String getBankName(String binNumber) {
        if (bankNames.containsKey(binNumber)) {
            return bankNames.get(binNumber);
        }
        // This fallback comes back for every prefix missing from bankNames, so the text alone does
        // not show whether the bank was recognised. The -1 from getBankLogo gives that signal.
        return "شماره کارت";
    }

    /**
     * Builds a display form that keeps the first six and last four characters with three asterisks
     * between them, then converts the digits to Persian digits. For "6037991234567890" the form
     * before conversion is "603799***7890". The asterisk count is fixed, so the masked text does
     * not reveal how many digits were hidden.
     */
    public static String maskCardNumber(String cardNumber) {
        // Anything shorter than six characters, including null and empty, returns empty so
        // substring(0, 6) cannot throw. Lengths six to nine still pass, and the kept tail then
        // overlaps the prefix: "123456" becomes "123456***3456".
        if (cardNumber == null || cardNumber.length() == 0 || cardNumber.length() < 6) {
            return "";
        }
        // The conversion runs once on the joined result, not on each piece separately.
        return FormatUtils.toPersianDigits(cardNumber.substring(0, 6) + "***" + cardNumber.substring(cardNumber.length() - 4));
    }

    /**
     * Replaces the characters at positions 6 through 11 with six zeros, so the result stays
     * sixteen characters long. For example, "6037991234567890" becomes "6037990000007890". Unlike
     * maskCardNumber, the digits stay Latin.
     */
    public static String zeroMiddleDigits(String cardNumber) {
        // Accepts exactly sixteen characters. Any other length, or null, returns empty, so a
        // nineteen-digit number is not zeroed.
        if (cardNumber == null || cardNumber.length() != 16  ) {
            return "";
        }
        return cardNumber.substring(0, 6) + "000000" + cardNumber.substring(12);
    }

    /**
     * Produces a tail to append after a response message: " - " followed by the code in Persian
     * digits. The four codes suppressed here are the same set isPickUpResponse reports, so those
     * codes show their message with no number. A null code throws.
     */
    public static String getStatusSuffix(String statusCode) {
        if ( statusCode.equalsIgnoreCase("14") || statusCode.equalsIgnoreCase("34") ||
                statusCode.equalsIgnoreCase("43") || statusCode.equalsIgnoreCase("63")) {
            return "";
        }

        // For "51" this gives the separator followed by the two digits after
        // FormatUtils.toPersianDigits has converted them.
        return " - " + FormatUtils.toPersianDigits(statusCode);
    }

    /**
     * Chooses between two message tables based on the stored switch type. The switch type is read
     * on every call, so a preference change takes effect at once. Comparisons run top to bottom
     * and return on the first match, so when a code appears in more than one condition, the
     * earliest condition decides its message. An unlisted code returns an empty string in either
     * table.
     */
    public static String getResponseMessage(String statusCode) {

        // Switch type 0 uses the res_e_ table, which folds many codes into a few general messages.
        // Any other value uses the per-code table further down.
        if (AppPreferences.getInstance().getSwitchType() == 0){
            // The single-code checks come before the grouped checks, so they win for any code
            // listed in both.
            if (statusCode.equalsIgnoreCase("03")) {
                return Application.getAppContext().getString(R.string.res_e_pazirande_namotabar_ast);
            }
            else if (statusCode.equalsIgnoreCase("33")) {
                return  Application.getAppContext().getString(R.string.res_e_karbar_namotabar_hast);
            }
            else if (statusCode.equalsIgnoreCase("51")) {
                return Application.getAppContext().getString(R.string.res_e_mojodi_kafi_nist);
            }
            else if (statusCode.equalsIgnoreCase("58")) {
                return Application.getAppContext().getString(R.string.res_e_service_mojod_nist2);
            }
            else if (statusCode.equalsIgnoreCase("91")) {
                return Application.getAppContext().getString(R.string.res_e_pasokhi_az_markaz_daryaft_nashod);
            }
            else if (statusCode.equalsIgnoreCase("55")) {
                return Application.getAppContext().getString(R.string.res_e_ramze_kart_na_motabar_hast);
            }
            else if (statusCode.equalsIgnoreCase("00") || statusCode.equalsIgnoreCase("08") || statusCode.equalsIgnoreCase("16")) {
                return Application.getAppContext().getString(R.string.res_e_successful_action);
            }
            else if (statusCode.equalsIgnoreCase("01") || statusCode.equalsIgnoreCase("14") || statusCode.equalsIgnoreCase("19") || statusCode.equalsIgnoreCase("40") ||
                    statusCode.equalsIgnoreCase("90") || statusCode.equalsIgnoreCase("34") || statusCode.equalsIgnoreCase("43") || statusCode.equalsIgnoreCase("63")) {

                // This group includes 14, 34, 43 and 63, the codes isPickUpResponse reports, so
                // under switch type 0 a pick-up response reads as a plain failed action.
                return Application.getAppContext().getString(R.string.res_e_unsuccessfull_action);
            }
            else if (statusCode.equalsIgnoreCase("03") || statusCode.equalsIgnoreCase("05") || statusCode.equalsIgnoreCase("12") || statusCode.equalsIgnoreCase("23") ||
                    statusCode.equalsIgnoreCase("30") || statusCode.equalsIgnoreCase("57") || statusCode.equalsIgnoreCase("58") || statusCode.equalsIgnoreCase("61") ||
                    statusCode.equalsIgnoreCase("65") || statusCode.equalsIgnoreCase("31") || statusCode.equalsIgnoreCase("38") || statusCode.equalsIgnoreCase("75") || statusCode.equalsIgnoreCase("62")) {
                return Application.getAppContext().getString(R.string.res_e_tarakonesh_na_motabar_ast);
            }
            else if (statusCode.equalsIgnoreCase("15") || statusCode.equalsIgnoreCase("39") || statusCode.equalsIgnoreCase("41") || statusCode.equalsIgnoreCase("42") ||
                    statusCode.equalsIgnoreCase("44") || statusCode.equalsIgnoreCase("52") || statusCode.equalsIgnoreCase("53") || statusCode.equalsIgnoreCase("54") ||
                    statusCode.equalsIgnoreCase("56") || statusCode.equalsIgnoreCase("33") || statusCode.equalsIgnoreCase("10")) {
                return Application.getAppContext().getString(R.string.res_e_kart_na_motabar_hast);
            }

            else if (statusCode.equalsIgnoreCase("48"))
                return Application.getAppContext().getString(R.string.qabz_payed_before);

            else if (statusCode.equalsIgnoreCase("191"))
                return Application.getAppContext().getString(R.string.error_in_connect);

            else if (statusCode.equalsIgnoreCase("94"))
                return Application.getAppContext().getString(R.string.transaction_is_repeated);

            else if (statusCode.equalsIgnoreCase("99"))
                return Application.getAppContext().getString(R.string.error);

            else if (statusCode.equalsIgnoreCase("199"))
                return Application.getAppContext().getString(R.string.error_in_connect);

        }
        else {

            // In this table each listed code has its own branch, and several codes share the
            // generic pick_up or decline texts. Gaps such as 45 to 50, 69 to 74 and 76 to 89 fall
            // through to the empty string.
            if (statusCode.equalsIgnoreCase("00")) {
                return Application.getAppContext().getString(R.string.successful_transaction);
            } else if (statusCode.equalsIgnoreCase("01")) {
                return Application.getAppContext().getString(R.string.refer_to_cart_isuer);
            } else if (statusCode.equalsIgnoreCase("02")) {
                return Application.getAppContext().getString(R.string.sepecific_problem_refer_to_card_isuer);
            } else if (statusCode.equalsIgnoreCase("03")) {
                return Application.getAppContext().getString(R.string.merchant_not_valid);
            } else if (statusCode.equalsIgnoreCase("04")) {
                return Application.getAppContext().getString(R.string.zabte_cart);
            } else if (statusCode.equalsIgnoreCase("05")) {
                return Application.getAppContext().getString(R.string.do_not_honour);
            } else if (statusCode.equalsIgnoreCase("06")) {
                return Application.getAppContext().getString(R.string.error);
            } else if (statusCode.equalsIgnoreCase("07")) {
                return Application.getAppContext().getString(R.string.pick_up_cart_special_condition);
            } else if (statusCode.equalsIgnoreCase("08")) {
                return Application.getAppContext().getString(R.string.honour_with_identification);
            } else if (statusCode.equalsIgnoreCase("09")) {
                return Application.getAppContext().getString(R.string.cart_isuer_not_valid);
            } else if (statusCode.equalsIgnoreCase("10")) {
                return Application.getAppContext().getString(R.string.aproved_for_partial_amount);
            } else if (statusCode.equalsIgnoreCase("11")) {
                return Application.getAppContext().getString(R.string.aproved_vip);
            } else if (statusCode.equalsIgnoreCase("12")) {
                return Application.getAppContext().getString(R.string.transaction_invalid);
            } else if (statusCode.equalsIgnoreCase("13")) {
                return Application.getAppContext().getString(R.string.amount_invalid);
            } else if (statusCode.equalsIgnoreCase("14")) {
                return Application.getAppContext().getString(R.string.res_e_unsuccessfull_action);
            } else if (statusCode.equalsIgnoreCase("15")) {
                return Application.getAppContext().getString(R.string.no_such_issuer);
            } else if (statusCode.equalsIgnoreCase("16")) {
                return Application.getAppContext().getString(R.string.approved);
            } else if (statusCode.equalsIgnoreCase("17")) {
                return Application.getAppContext().getString(R.string.customer_cancelation);
            } else if (statusCode.equalsIgnoreCase("18")) {
                return Application.getAppContext().getString(R.string.customer_dispute);
            } else if (statusCode.equalsIgnoreCase("19")) {
                return Application.getAppContext().getString(R.string.re_enter_transaction);
            } else if (statusCode.equalsIgnoreCase("20")) {
                return Application.getAppContext().getString(R.string.invalid_response);
            } else if (statusCode.equalsIgnoreCase("21")) {
                return Application.getAppContext().getString(R.string.no_action_taken);
            } else if (statusCode.equalsIgnoreCase("22")) {
                return Application.getAppContext().getString(R.string.suspected_mal_function);
            } else if (statusCode.equalsIgnoreCase("23")) {
                return Application.getAppContext().getString(R.string.un_acceptable_transaction_fee);
            } else if (statusCode.equalsIgnoreCase("24")) {
                return Application.getAppContext().getString(R.string.file_action_not_supported_by_receiver);
            } else if (statusCode.equalsIgnoreCase("25")) {
                return Application.getAppContext().getString(R.string.unable_locate_record_on_file);
            } else if (statusCode.equalsIgnoreCase("26")) {
                return Application.getAppContext().getString(R.string.duplicate_file_action_record);
            } else if (statusCode.equalsIgnoreCase("27")) {
                return Application.getAppContext().getString(R.string.file_action_failed_edit_error);
            } else if (statusCode.equalsIgnoreCase("28")) {
                return Application.getAppContext().getString(R.string.file_action_file_locked_out);
            } else if (statusCode.equalsIgnoreCase("29")) {
                return Application.getAppContext().getString(R.string.file_action_not_successful);
            } else if (statusCode.equalsIgnoreCase("30")) {
                return Application.getAppContext().getString(R.string.format_error);
            } else if (statusCode.equalsIgnoreCase("31")) {
                return Application.getAppContext().getString(R.string.bank_not_supported_by_swich);
            } else if (statusCode.equalsIgnoreCase("32")) {
                return Application.getAppContext().getString(R.string.complete_partialy);
            } else if (statusCode.equalsIgnoreCase("33")) {
                return Application.getAppContext().getString(R.string.expired_cart);
            } else if (statusCode.equalsIgnoreCase("34")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("35")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("36")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("37")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("38")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("39")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("40")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("41")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("42")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("43")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("44")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("51")) {
                return Application.getAppContext().getString(R.string.no_suficent_found);
            } else if (statusCode.equalsIgnoreCase("52")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("53")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("54")) {
                return Application.getAppContext().getString(R.string.expired_cart);
            } else if (statusCode.equalsIgnoreCase("55")) {
                return Application.getAppContext().getString(R.string.incorrect_pin);
            } else if (statusCode.equalsIgnoreCase("56")) {
                return Application.getAppContext().getString(R.string.no_cart_record);
            } else if (statusCode.equalsIgnoreCase("57")) {
                return Application.getAppContext().getString(R.string.transaction_not_permited_cart_holder);
            } else if (statusCode.equalsIgnoreCase("58")) {
                return Application.getAppContext().getString(R.string.transaction_not_permited_for_terminal);
            } else if (statusCode.equalsIgnoreCase("59")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("60")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("61")) {
                return Application.getAppContext().getString(R.string.exceeded_amount_limit);
            } else if (statusCode.equalsIgnoreCase("62")) {
                return Application.getAppContext().getString(R.string.restricted_cart);
            } else if (statusCode.equalsIgnoreCase("63")) {
                return Application.getAppContext().getString(R.string.security_violation);
            } else if (statusCode.equalsIgnoreCase("64")) {
                return Application.getAppContext().getString(R.string.orginal_amount_incorrect);
            } else if (statusCode.equalsIgnoreCase("65")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("66")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("67")) {
                return Application.getAppContext().getString(R.string.pick_up);
            } else if (statusCode.equalsIgnoreCase("68")) {
                return Application.getAppContext().getString(R.string.responce_received_too_late);
            } else if (statusCode.equalsIgnoreCase("75")) {
                return Application.getAppContext().getString(R.string.allowable_number_of_pin_tries_exceeded_Decline);
            } else if (statusCode.equalsIgnoreCase("90")) {
                return Application.getAppContext().getString(R.string.cut_off_in_progress);
            } else if (statusCode.equalsIgnoreCase("91")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("92")) {
                return Application.getAppContext().getString(R.string.decline);
            } else if (statusCode.equalsIgnoreCase("93")) {
                return Application.getAppContext().getString(R.string.transaction_cannot_be_compelete);
            } else if (statusCode.equalsIgnoreCase("94")) {
                return Application.getAppContext().getString(R.string.duplicate_transaction);
            } else if (statusCode.equalsIgnoreCase("95")) {
                return Application.getAppContext().getString(R.string.reconsil_error);
            } else if (statusCode.equalsIgnoreCase("96")) {
                return Application.getAppContext().getString(R.string.system_malfunction);
            } else if (statusCode.equalsIgnoreCase("99")) {
                return Application.getAppContext().getString(R.string.error);
            } else if (statusCode.equalsIgnoreCase("191")) {
                // 191 and 199 are three characters long, so callers cannot assume two-digit input.
                // Both map to the connection error text in either table.
                return Application.getAppContext().getString(R.string.error_in_connect);
            } else if (statusCode.equalsIgnoreCase("199")) {
                return Application.getAppContext().getString(R.string.error_in_connect);
            }
        }

        // Reached for codes missing from the selected table, for example "47" under either switch
        // type.
        return "";
    }

    /**
     * Maps a status to a tms_error_ message using its own small table, independent of the switch
     * type. Each branch picks a context and a resource id, and a single getString call at the end
     * resolves them. An unmatched status returns empty before any resource lookup.
     */
    public static String getTmsErrorMessage(String status) {
        Context context;
        int messageId;
        // Codes shared with getResponseMessage mean something different here. For example, "51"
        // resolves to tms_error_process_code, not to a funds message.
        if (status.equalsIgnoreCase("00")) {
            context = Application.getAppContext();
            messageId = R.string.res_e_successful_action;
        } else if (status.equalsIgnoreCase("30")) {
            context = Application.getAppContext();
            messageId = R.string.tms_error_message_format;
        } else if (status.equalsIgnoreCase("50")) {
            context = Application.getAppContext();
            messageId = R.string.tms_error_internal;
        } else if (status.equalsIgnoreCase("51")) {
            context = Application.getAppContext();
            messageId = R.string.tms_error_process_code;
        } else if (status.equalsIgnoreCase("52")) {
            context = Application.getAppContext();
            messageId = R.string.tms_error_no_terminal_info;
        } else if (status.equalsIgnoreCase("53")) {
            context = Application.getAppContext();
            messageId = R.string.tms_error_no_requested_info;
        } else {
            // The early return lets the final line compile, because context and messageId are only
            // assigned in the matched branches.
            return "";
        }
        return context.getString(messageId);
    }

    /**
     * Classifies six codes as retry responses. Five of them (80, 84, 90, 91, 93) are also pending
     * in isPendingResponse. 97 is retry-only, and 19 and 92 are pending-only, so the two checks
     * can disagree for a given code. A null code throws.
     */
    public static boolean isRetryResponse(String statusCode) {
        return (statusCode.equalsIgnoreCase("80") || statusCode.equalsIgnoreCase("84") || statusCode.equalsIgnoreCase("90") || statusCode.equalsIgnoreCase("91")
                || statusCode.equalsIgnoreCase("97")  || statusCode.equalsIgnoreCase("93"));
    }

    /**
     * Includes 19, which getResponseMessage under switch type 0 groups with unsuccessful actions.
     */
    public static boolean isPendingResponse(String statusCode) {
        return (statusCode.equalsIgnoreCase("19") || statusCode.equalsIgnoreCase("80") || statusCode.equalsIgnoreCase("84") || statusCode.equalsIgnoreCase("90") || statusCode.equalsIgnoreCase("91")
                || statusCode.equalsIgnoreCase("92") || statusCode.equalsIgnoreCase("93"));
    }

    /**
     * Only 00, 08 and 16 count as success, the same codes switch type 0 displays as successful.
     * Under the other switch type, 02 and 09 show the sepecific_problem_refer_to_card_isuer and
     * cart_isuer_not_valid texts, and they return false here.
     */
    public static boolean isSuccessResponse(String statusCode) {
        return (statusCode.equalsIgnoreCase("00") || statusCode.equalsIgnoreCase("08") || statusCode.equalsIgnoreCase("16"));
    }

    /**
     * These are the same four codes that getStatusSuffix leaves without a numeric suffix. Change
     * both together to keep the display and this check aligned.
     */
    public static boolean isPickUpResponse(String statusCode) {
        return (statusCode.equalsIgnoreCase("14") || statusCode.equalsIgnoreCase("34")
                || statusCode.equalsIgnoreCase("43") || statusCode.equalsIgnoreCase("63"));
    }

    /**
     * Always returns false, and nothing in this class reads it.
     */
    public static boolean isTestMode() {
        return false;
    }
}
