/*
 * Reads a mapping document whose "mappings" array lists NodeBOMapping entries, each naming a
 * typedef, a dest and the field mappings for it. Each FieldMapping pairs a destField with either
 * source field names or constants. getSrcField returns whichever of the two lists is present, so
 * callers read both through one method. Unknown properties are skipped at every level.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeMapping {
    
    @JsonProperty("mappings")
    private List<NodeBOMapping> mappings;

    public List<NodeBOMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<NodeBOMapping> mappings) {
        this.mappings = mappings;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class NodeBOMapping {
        
        @JsonProperty("typedef")
        private String typedef;
        
        @JsonProperty("dest")
        private String dest;
        
        @JsonProperty("fields")
        private List<FieldMapping> fields;
        
        
        
        public String getTypedef() {
            return typedef;
        }

        public void setTypedef(String typedef) {
            this.typedef = typedef;
        }
        
        
        public String getDest() {
            return dest;
        }

        public void setDest(String dest) {
            this.dest = dest;
        }

        public List<FieldMapping> getFields() {
            return fields;
        }

        public void setFields(List<FieldMapping> fields) {
            this.fields = fields;
        }

        @JsonIgnoreProperties(ignoreUnknown=true)
        public static class FieldMapping {
            @JsonProperty("srcField")
            private List<String> srcField;
            
            @JsonProperty("srcConst")
            private List<String> srcConst;
            
            @JsonProperty("destField")
            private String destField;

            /**
             * Prefers srcField and falls back to srcConst when srcField is null, e.g.
             * {"srcConst":["0"],"destField":"x"} yields ["0"]; with neither present it returns
             * null. setSrcField writes only srcField and never clears srcConst.
             */
            public List<String> getSrcField() {
                return srcField != null ? srcField : srcConst;
            }

            public void setSrcField(List<String> srcField) {
                this.srcField = srcField;
            }

            public String getDestField() {
                return destField;
            }

            public void setDestField(String destField) {
                this.destField = destField;
            }
            
        }
    }
}
