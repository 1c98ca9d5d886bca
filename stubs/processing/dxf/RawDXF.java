// Stand-in for Processing's DXF library (processing.dxf.RawDXF), which no registry here serves.
// The sketch only declares a field of this type and never uses it, so the type alone is enough.
package processing.dxf;

public class RawDXF {
}
