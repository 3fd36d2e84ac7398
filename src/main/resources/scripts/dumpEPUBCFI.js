/*
 * dumpEPUBCFI(sourceFileName, contentFilePath, mainTextCFI, spineIndex, dateText) returns, as JSON
 * text, the text map of the loaded document: each text node of the body with its EPUB CFI.
 * Element children take the even CFI steps, and the text between them the odd ones.
 */
function dumpEPUBCFI(sourceFileName, contentFilePath, mainTextCFI, spineIndex, dateText) {
    var textMap = [];
    function mapText(parent, path) {
        var step = 0;
        for (var n = parent.firstChild; n !== null; n = n.nextSibling) {
            if (n.nodeType === 1) {
                step += step % 2 === 0 ? 2 : 1;
                mapText(n, path + "/" + step);
            } else if (n.nodeType === 3) {
                step += step % 2 === 0 ? 1 : 0;
                if (/\S/.test(n.nodeValue)) {
                    textMap.push({cfi: mainTextCFI + "!" + path + "/" + step + ":0", text: n.nodeValue});
                }
            }
        }
    }
    mapText(document.body, "/4");
    return JSON.stringify({sourceFileName: sourceFileName, contentFilePath: contentFilePath,
        spineIndex: spineIndex, date: dateText, textMap: textMap});
}
