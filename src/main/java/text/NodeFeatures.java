/*
 * Flattens a ContentNode into a fixed float vector plus its text, tag name and class name. The
 * constructor reads the node's feature map and copies each value into the slot whose index matches
 * the name's position in featureNames, so that array's order defines the vector layout. toString
 * prints the text and the vector for logging.
 */
package text;

import java.util.Arrays;
import java.util.HashMap;

/**
 *  Data Object for ContentNode
 */

public class NodeFeatures {
    /**
     * 64 names, one per slot of the features array. Reordering or inserting names changes which
     * slot each value lands in.
     */
    public static final String[] featureNames = {"contains_email_node", "form_parent_tag", "blockquote_parent_tag", "log_position_pow_node", "i_node_tag", "ul_parent_tag", "log_position_node", "span_node_tag", "small_node_tag", "strong_node_tag", "has_word_node", "contains_copyright_node", "ends_with_punctuation_node", "td_parent_tag", "has_parent_node", "ol_parent_tag", "h2_node_tag", "has_stop_word_node", "li_node_tag", "div_node_tag", "tr_parent_tag", "multiple_sentences_node", "p_node_tag", "i_parent_tag", "p_parent_tag", "h3_node_tag", "ratio_numbers_character_node", "ratio_punctuation_node", "a_parent_tag", "small_parent_tag", "h1_node_tag", "ratio_index_node", "blockquote_node_tag", "log_n_sentences_node", "start_with_letter_node", "depth_index_node", "b_parent_tag", "em_node_tag", "tr_node_tag", "a_node_tag", "log_n_punctuation_node", "table_node_tag", "table_parent_tag", "has_href_node", "start_with_number_node", "h4_node_tag", "body_parent_tag", "td_node_tag", "sup_node_tag", "b_node_tag", "div_parent_tag", "pre_parent_tag", "contains_time_node", "ends_with_question_node", "start_with_capital_letter_node", "has_grandparent_node", "dl_parent_tag", "log_avg_sentence_length_node", "strong_parent_tag", "li_parent_tag", "contains_punctuation_node", "contains_url_node", "log_n_characters_node", "span_parent_tag"};
    public float[] features;
    public String text;
    public String className;
    public String tagName;

    public NodeFeatures(ContentNode contentNode, Boolean prependWhiteSpace){
        // Allocated before the early return, so a node without features still yields an all-zero
        // vector, with text left null.
        features = new float[64];
        className = contentNode.getClassName();
        tagName = contentNode.getTagName();
        HashMap<String, Double> nodeFeatures = contentNode.getFeatures();
        if (nodeFeatures ==null || nodeFeatures.isEmpty()) {
            return;
        }

        String text = contentNode.getText();
        // When requested, a newline character is prepended, so "abc" becomes a newline followed by
        // "abc".
        if(prependWhiteSpace){
            text = "\n" + text;
        }
        this.text = text;

        for(int i=0;i<featureNames.length;i++) {
            if (nodeFeatures.containsKey(featureNames[i])) {
                // Names missing from the map, and names mapped to null, leave their slot at 0.
                // Keys that are not in featureNames are ignored. Each Double is narrowed to float.
                features[i] = nodeFeatures.get(featureNames[i]) == null ? 0 : nodeFeatures.get(featureNames[i]).floatValue();
            }
        }
    }

    @Override
    public String toString() {
        return "[node.text = " + text + ", node.features = " + Arrays.toString(features) + "]";
    }
}
