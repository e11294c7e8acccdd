// 新建工作审批：保存为本人的草稿，交回工作审批列表，列表随即打开详情页，在那里发送给下一步处理人
function $(id) { return document.getElementById(id); }

function tip(text) { $('tip').textContent = text; }

$('save').onclick = function () {
    var name = $('workName').value.trim();
    if (!name) return tip('请输入标题');
    var workId = Date.now() + '' + Math.floor(Math.random() * 1000);
    var form = { WorkId: workId, Action: 'new', WorkName: name, Content: $('content').value };
    $('save').disabled = true;
    tip('正在保存...');
    cordova.exec(function (r) {
        if (!r.success) {
            $('save').disabled = false;
            return tip(r.errorInfo || '保存失败');
        }
        cordova.exec(null, null, 'myActivity', 'addWorkSuccess', [workId]);
    }, null, 'myActivity', 'saveWorkForm', [JSON.stringify(form)]);
};
